// Stand-in for PanoramaGL's camera: where the view looks (pitch and yaw, degrees) and its horizontal field of view.
package com.panoramagl;

public class PLCamera {
	float fov = 90;
	float pitch = 0;
	float yaw = 0;

	public void setFov(float fov) {
		this.fov = fov;
	}

	public void lookAt(float pitch, float yaw) {
		this.pitch = Math.max(-90, Math.min(90, pitch));
		this.yaw = yaw;
	}
}
