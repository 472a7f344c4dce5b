// Stand-in for Vuforia's VideoMode: the size of the camera image.
package com.vuforia;

public class VideoMode {
	private final int width;
	private final int height;

	public VideoMode(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
