// Stand-in for Vuforia's Renderer: holds the video background configuration set by the session.
package com.vuforia;

public class Renderer {
	private static final Renderer instance = new Renderer();

	private VideoBackgroundConfig config = new VideoBackgroundConfig(new Vec2F(0, 0), new Vec2F(0, 0));

	public static Renderer getInstance() {
		return instance;
	}

	public VideoBackgroundConfig getVideoBackgroundConfig() {
		return config;
	}

	public void setVideoBackgroundConfig(VideoBackgroundConfig config) {
		this.config = config;
	}
}
