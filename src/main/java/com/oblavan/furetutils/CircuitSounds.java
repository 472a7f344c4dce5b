package com.oblavan.furetutils;

import android.media.MediaPlayer;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;

/**
 * Plays a sound file of a circuit.
 */
public class CircuitSounds {

	/**
	 * Plays name, a path relative to the circuit's files folder (base/files/), once or in a loop.
	 * A one-shot player is released when it completes. Returns the player, or null on failure.
	 */
	public static MediaPlayer playSound(File base, String name, boolean loop) {
		File f = new File(base, "files/" + name);
		// The stream is closed on return; setDataSource is done with the descriptor by then.
		try (FileInputStream is = new FileInputStream(f)) {
			final MediaPlayer mp = new MediaPlayer();
			mp.setDataSource(is.getFD());
			mp.setLooping(loop);
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer player) {
					// A looping player never completes, so whoever holds it must release it.
					if (!player.isLooping()) player.release();
				}
			});
			mp.prepare();
			mp.start();
			return mp;
		} catch (Exception e) {
			// Any failure, such as a missing file or an unreadable format, is logged and gives
			// null.
			Log.e("CircuitSounds", "Cannot play " + f + ": " + e);
			return null;
		}
	}
}
