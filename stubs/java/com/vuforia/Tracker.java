// Stand-in for Vuforia's Tracker: a tracker that can be started and stopped (no camera frames to track here).
package com.vuforia;

public class Tracker {
	public boolean start() {
		return true;
	}

	public void stop() {
	}
}
