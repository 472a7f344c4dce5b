// Stand-in for Vuforia's VideoBackgroundConfig: size and offset of the camera image on screen, in pixels.
package com.vuforia;

public class VideoBackgroundConfig {
	private final Vec2F size;
	private final Vec2F position;

	public VideoBackgroundConfig(Vec2F size, Vec2F position) {
		this.size = size;
		this.position = position;
	}

	public Vec2F getSize() {
		return size;
	}

	public Vec2F getPosition() {
		return position;
	}
}
