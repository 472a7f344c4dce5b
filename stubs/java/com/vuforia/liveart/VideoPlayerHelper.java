// Stand-in for the AR video-on-texture player: it plays no media, so there is nothing to pause or release.
package com.vuforia.liveart;

public class VideoPlayerHelper {
	public void pause() {
	}

	public void deinit() {
	}
}
