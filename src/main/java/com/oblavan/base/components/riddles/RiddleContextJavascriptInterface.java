package com.oblavan.base.components.riddles;

import android.webkit.JavascriptInterface;

import com.oblavan.base.PlayingManager;
import com.oblavan.base.components.MediaPlayerActivity;
import com.oblavan.base.components.audio.AudioPlayerManager;

/**
 * Bridge exposed as "JeuDePiste" to a riddle's answer page. Its methods are called off the UI
 * thread, so they post their work to the view.
 */
public class RiddleContextJavascriptInterface {
	RiddleContextView riddleContextView;

	public RiddleContextJavascriptInterface(RiddleContextView riddleContextView) {
		this.riddleContextView = riddleContextView;
	}

	@JavascriptInterface
	public void next() {
		// post queues the call on the view's UI thread, so the JavaScript call returns before it
		// runs.
		riddleContextView.post(new Runnable() {
			@Override
			public void run() {
				riddleContextView.next();
			}
		});
	}

	@JavascriptInterface
	public void playSound(final String soundUrl) {
		riddleContextView.post(new Runnable() {
			@Override
			public void run() {
				// Each sound gets a new player, tied to the engine activity rather than to the
				// view's context.
				new AudioPlayerManager(false).playSound(soundUrl, PlayingManager.getInstance().engineActivity, true, false);
			}
		});
	}

	@JavascriptInterface
	public void video(final String src) {
		riddleContextView.post(new Runnable() {
			@Override
			public void run() {
				// The page's src is passed on as given.
				MediaPlayerActivity.playMedia(src);
			}
		});
	}
}
