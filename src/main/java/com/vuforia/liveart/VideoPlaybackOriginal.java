/*
 * Builds an AR session in onCreate and asks it to initialise; onInitARDone then either starts AR
 * or shows the error and finishes. Each activity lifecycle step is forwarded to the same session,
 * and every tracker hook reports success without doing anything, so the session runs without
 * tracking targets.
 */
package com.vuforia.liveart;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.Toast;

import com.vuforia.State;
import com.vuforia.Vec2F;
import com.vuforia.application.SampleApplicationControl;
import com.vuforia.application.SampleApplicationException;
import com.vuforia.application.SampleApplicationSession;

/**
 * The plain AR camera screen, outside any riddle: runs an AR session with no targets and reports nothing to the
 * game. When AR cannot start (no camera), it says why and closes.
 */
public class VideoPlaybackOriginal extends Activity implements SampleApplicationControl {
	SampleApplicationSession session;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// False is the without-AR flag, as VideoPlaybackAuthoriz passes it here, so this session
		// uses the camera.
		session = new SampleApplicationSession(this, false);
		// The result comes back through onInitARDone, which starts AR only on success.
		session.initAR(this, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	@Override
	protected void onResume() {
		super.onResume();
		session.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		session.pauseAR();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		session.stopAR();
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
		session.onConfigurationChanged();
	}

	@Override
	public void onInitARDone(SampleApplicationException e) {
		if (e == null) {
			session.startAR();
		} else {
			Toast.makeText(this, e.getString(), Toast.LENGTH_LONG).show();
			// Finishing runs onDestroy, which stops the session.
			finish();
		}
	}

	// no targets to track
	@Override
	public boolean doInitTrackers() {
		// Returning true lets the session go on through each tracker stage with no tracker at all.
		return true;
	}

	@Override
	public boolean doLoadTrackersData() {
		return true;
	}

	@Override
	public boolean doStartTrackers() {
		return true;
	}

	@Override
	public boolean doStopTrackers() {
		return true;
	}

	@Override
	public boolean doUnloadTrackersData() {
		return true;
	}

	@Override
	public boolean doDeinitTrackers() {
		return true;
	}

	@Override
	public void onVuforiaUpdate(State state) {
	}

	@Override
	public void onVuforiaResumed() {
	}

	@Override
	public void onVuforiaStarted() {
	}

	@Override
	public Vec2F getWithoutARTargetSize() {
		// No size is given, since this screen always runs with AR.
		return null;
	}
}
