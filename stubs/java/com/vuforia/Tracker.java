// Stand-in for Vuforia's Tracker: a tracker that can be started and stopped.
package com.vuforia;

public class Tracker {
	protected boolean started;

	public boolean start() {
		started = true;
		return true;
	}

	public void stop() {
		started = false;
	}
}
