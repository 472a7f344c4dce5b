// Stand-in for the Vuforia sample framework's control interface: the callbacks a session makes to its activity.
package com.vuforia.application;

import com.vuforia.State;
import com.vuforia.Vec2F;

public interface SampleApplicationControl {
	boolean doInitTrackers();

	boolean doLoadTrackersData();

	boolean doStartTrackers();

	boolean doStopTrackers();

	boolean doUnloadTrackersData();

	boolean doDeinitTrackers();

	/** null when the initialisation succeeded. */
	void onInitARDone(SampleApplicationException e);

	void onVuforiaUpdate(State state);

	void onVuforiaResumed();

	void onVuforiaStarted();

	/** Size of the on-screen target in the mode without camera, or null. */
	Vec2F getWithoutARTargetSize();
}
