package com.vuforia.liveart;

import com.oblavan.base.system.PermissionsManager;
import com.oblavan.base.system.PermissionsResultInterface;
import com.vuforia.application.SampleApplicationSession;

/**
 * VideoPlayback started without the camera permission: asks for it, then goes on as VideoPlayback; refused, the
 * answer is quit. The mode without AR needs no camera and goes on at once.
 */
public class VideoPlaybackAuthoriz extends VideoPlayback implements PermissionsResultInterface {
	PermissionsManager permissionsManager;

	@Override
	protected void goOnAfterPermission() {
		// Created before the check, so that onRequestPermissionsResult has a manager to forward
		// to.
		permissionsManager = new PermissionsManager(this);
		// Without AR, or with the permission already given, no dialog is shown and the parent goes
		// on at once.
		if (withoutAR || permissionsManager.hasAlreadyCameraPermission()) {
			super.goOnAfterPermission();
			return;
		}
		// onResume and onPause use the session while the permission dialog shows
		vuforiaAppSession = new SampleApplicationSession(this, withoutAR);
		// This object is the listener, so the answer arrives in permissionResult.
		permissionsManager.requestCameraPermission(PermissionsManager.CAMERA_VUFORIA_PERMISSION_CODE, this);
	}

	@Override
	public void permissionResult(int requestCode, boolean granted) {
		if (granted)
			super.goOnAfterPermission();
		else
			userActionExit();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Without this forwarding the manager never hears the answer, and permissionResult is
		// never called.
		permissionsManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
}
