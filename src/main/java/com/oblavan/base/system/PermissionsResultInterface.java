package com.oblavan.base.system;

/**
 * Told by PermissionsManager whether the permissions asked with a request code were granted.
 */
public interface PermissionsResultInterface {

	/**
	 * requestCode is the one given with the request, so one listener can tell several requests
	 * apart.
	 */
	void permissionResult(int requestCode, boolean granted);
}
