// Stand-in for Vuforia's CameraDevice: there is no camera here; its default mode is a 1280x720 image.
package com.vuforia;

public class CameraDevice {
	private static final CameraDevice instance = new CameraDevice();

	public static CameraDevice getInstance() {
		return instance;
	}

	/** No camera, so no focus mode can be set. */
	public boolean setFocusMode(int mode) {
		return false;
	}

	public VideoMode getVideoMode(int mode) {
		// Any mode gives this size.
		return new VideoMode(1280, 720);
	}
}
