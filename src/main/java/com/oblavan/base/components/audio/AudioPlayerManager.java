package com.oblavan.base.components.audio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.util.Log;

import com.oblavan.base.PlayingManager;
import com.oblavan.base.Settings;

import java.io.IOException;

/**
 * Plays one sound of the played game (a file name in its files folder, or a URL). An exclusive
 * manager first stops the sound of the previous exclusive one. The listener hears when the sound
 * ends by itself or cannot be played, not when it is stopped.
 */
public class AudioPlayerManager implements MediaPlayer.OnCompletionListener {

	/**
	 * At most one exclusive manager holds this slot. Non-exclusive managers never touch it and
	 * play alongside.
	 */
	protected static AudioPlayerManager exclusivePlaying = null;

	public AudioPlayerManagerListener audioPlayerManagerListener;

	protected boolean exclusive;
	protected MediaPlayer player;
	protected Dialog dialog;

	public AudioPlayerManager(boolean exclusive) {
		this.exclusive = exclusive;
	}

	/**
	 * showDialog shows a "sound playing" popup while the sound plays; noStop leaves out its Stop
	 * button, so the sound plays to its end.
	 */
	public void playSound(String sound, Activity activity, boolean showDialog, boolean noStop) {
		if (exclusive) {
			if (exclusivePlaying != null)
				exclusivePlaying.stop();
			exclusivePlaying = this;
		}
		// Text with "://" is used as a URL as is; any other text is a file name in the played
		// game's files folder.
		String path = sound.contains("://") ? sound : Settings.getInstance().getFilesDirectory(PlayingManager.getInstance().playedCircuit, sound).getPath();
		player = new MediaPlayer();
		try {
			player.setDataSource(path);
			player.setOnCompletionListener(this);
			// prepare is synchronous; for a URL it blocks this thread until the stream is ready.
			player.prepare();
			player.start();
		} catch (IOException e) {
			Log.e("AudioPlayerManager", "cannot play " + path + ": " + e);
			// A failure is reported like an end: the player is freed and the listener hears
			// soundOver.
			onCompletion(player);
			return;
		}
		if (showDialog) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity)
					.setMessage(Settings.getString("jdp_SoundPlaying"))
					.setCancelable(!noStop);
			if (!noStop)
				builder.setNegativeButton(Settings.getString("jdp_StopSound"), null);
			dialog = builder.show();
			// The Stop button has no listener of its own; it dismisses the popup, and this stops
			// the sound. The field is cleared first so stop does not dismiss it again.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface d) {
					dialog = null;
					stop();
				}
			});
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Only an end or a failure reaches the listener; stop alone never does.
		stop();
		if (audioPlayerManagerListener != null)
			audioPlayerManagerListener.soundOver();
	}

	public void stop() {
		// Frees the slot only if this manager holds it, so stopping an older manager leaves a
		// newer one's slot.
		if (exclusivePlaying == this)
			exclusivePlaying = null;
		if (player != null) {
			player.release();
			player = null;
		}
		if (dialog != null) {
			// Cleared before dismiss, because dismiss leads to onDismiss, which calls stop again.
			Dialog d = dialog;
			dialog = null;
			d.dismiss();
		}
	}
}
