package com.oblavan.base.components.audio;

/**
 * Told when a sound played by AudioPlayerManager has ended, or could not be played.
 */
public interface AudioPlayerManagerListener {
	/**
	 * Not called when the sound is stopped by stop or the popup.
	 */
	void soundOver();
}
