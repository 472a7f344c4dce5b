/*
 * Wraps runtime permission checks and requests for one Activity and routes the system's answer
 * back to a per-request callback. A request first checks whether every listed permission is
 * already granted. If so, the callback runs at once with true. Otherwise the callback is stored
 * under the request code and the system dialog is launched with that same code. The Activity must
 * forward its onRequestPermissionsResult to this object, which finds the stored callback by code,
 * reports whether all results were granted, and drops it.
 */
package com.oblavan.base.system;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

import java.util.HashMap;

public class PermissionsManager {

	Activity activity;

	public PermissionsManager(Activity activity) {
		super();
		this.activity = activity;
	}

	/**
	 * The request codes are distinct values from 1 to 10, so each caller's result can be matched
	 * to its own callback in pendingPermissions.
	 */
	public static int HTML_OBJECT_PERMISSION_CODE = 4;
	public static int MAP_SEARCH_LOCATION_PERMISSION_CODE = 1;
	public static int APP_LOCATION_PERMISSION_CODE = 9;
	public static int OFFLINE_MAP_LOCATION_PERMISSION_CODE = 8;
	public static int OFFLINE_MAP_GALLERY_PERMISSION_CODE = 5;
	public static int COLOURING_PERMISSION_CODE = 3;
	public static int PANORAMA_CALIBRATE_PERMISSION_CODE = 6;
	public static int GAME_MAP_LOCATION_PERMISSION_CODE = 7;
	public static int CAMERA_OVERLAY_PERMISSION_CODE = 2;
	public static int CAMERA_VUFORIA_PERMISSION_CODE = 10;

	/**
	 * Keyed by request code and holding at most one callback per code. An entry exists only
	 * between a request that needed the system dialog and its result.
	 */
	HashMap<Integer, PermissionsResultInterface> pendingPermissions = new HashMap<Integer, PermissionsResultInterface>();

	/**
	 * Returns false at the first permission not granted. With no arguments the loop never runs, so
	 * the result is true.
	 */
	protected boolean hasPermissions(String... permissions)  {
		for (String perm : permissions) {
			if (ActivityCompat.checkSelfPermission(activity, perm)!= PackageManager.PERMISSION_GRANTED)  {
				return false;
			}
		}
		return true;
	}

	protected void requestPermissions(int code, PermissionsResultInterface action, String... permissions) {
		// Drops any callback left over from an earlier request with this code, so a request that
		// is already granted cannot leave a stale callback to fire on a later result.
		pendingPermissions.remove(code);

		if (hasPermissions(permissions)) {
			if (action!=null) {
				action.permissionResult(code,true);
			}
		} else {
			if (action!=null) {
				// A null action is not stored, so the result for that code is later ignored by
				// onRequestPermissionsResult.
				pendingPermissions.put(code, action);
			}
			ActivityCompat.requestPermissions(this.activity, permissions, code);
		}
	}

	public void requestLocationPermission(int code, PermissionsResultInterface action) {
		pendingPermissions.remove(code);
		requestPermissions(code, action, Manifest.permission.ACCESS_FINE_LOCATION);
	}

	public void requestCameraPermission(int code, PermissionsResultInterface action) {
		pendingPermissions.remove(code);
		requestPermissions(code, action, Manifest.permission.CAMERA);
	}

	public boolean hasAlreadyCameraPermission() {
		return hasPermissions(Manifest.permission.CAMERA);
	}

	public void requestCameraAndWriteExternalStoratePermission(int code, PermissionsResultInterface action) {
		pendingPermissions.remove(code);
		requestPermissions(code, action, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	public void requestWriteExternalStoratePermission(int code, PermissionsResultInterface action) {
		pendingPermissions.remove(code);
		requestPermissions(code, action, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/**
	 * Codes with no stored callback are ignored. If grantResults is empty, for example after an
	 * interrupted request, the result is reported as not granted.
	 */
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		if (pendingPermissions.containsKey(requestCode)) {
			boolean allRequestsGranted = grantResults.length > 0;
			for (int res : grantResults) {
				// The non-short-circuit & keeps false once any entry is denied, for example
				// {GRANTED, DENIED} gives false.
				allRequestsGranted = allRequestsGranted & (res == PackageManager.PERMISSION_GRANTED);
			}
			pendingPermissions.get(requestCode).permissionResult(requestCode, allRequestsGranted);
			pendingPermissions.remove(requestCode);
		}
	}

}
