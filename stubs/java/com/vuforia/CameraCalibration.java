// Stand-in for Vuforia's CameraCalibration: the focal length and principal point of the camera, in pixels.
package com.vuforia;

public class CameraCalibration {
	private final Vec2F focalLength;
	private final Vec2F principalPoint;

	public CameraCalibration(Vec2F focalLength, Vec2F principalPoint) {
		this.focalLength = focalLength;
		this.principalPoint = principalPoint;
	}

	public Vec2F getFocalLength() {
		return focalLength;
	}

	public Vec2F getPrincipalPoint() {
		return principalPoint;
	}
}
