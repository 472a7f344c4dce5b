// Stand-in for Vuforia's TrackerManager: one tracker per type, created by initTracker.
package com.vuforia;

import java.util.HashMap;

public class TrackerManager {
	private static final TrackerManager instance = new TrackerManager();

	private final HashMap<Integer, Tracker> trackers = new HashMap<Integer, Tracker>();

	public static TrackerManager getInstance() {
		return instance;
	}

	public Tracker initTracker(int type) {
		// Only the object tracker exists here; Vuforia's other tracker types give null.
		if (type != ObjectTracker.getClassType())
			return null;
		if (!trackers.containsKey(type))
			trackers.put(type, new ObjectTracker());
		return trackers.get(type);
	}

	public Tracker getTracker(int type) {
		return trackers.get(type);
	}

	public boolean deinitTracker(int type) {
		return trackers.remove(type) != null;
	}
}
