package com.oblavan.base.components.objects;

import android.webkit.JavascriptInterface;

import com.oblavan.base.PlayingManager;
import com.oblavan.base.components.MediaPlayerActivity;
import com.oblavan.base.components.audio.AudioPlayerManager;

/**
 * Bridge exposed as "JeuDePiste" to the page of a bag object. Its methods are called off the UI
 * thread, so they post their work to the view.
 */
public class HtmlObjectJavascriptInterface {
	/**
	 * The view the calls are posted to, and whose dialog consume() acts on.
	 */
	HtmlObjectView htmlObjectView;

	public HtmlObjectJavascriptInterface(HtmlObjectView htmlObjectView) {
		this.htmlObjectView = htmlObjectView;
	}

	@JavascriptInterface
	public void consume() {
		// Called from the page off the UI thread; posting moves the dialog work onto the UI
		// thread.
		htmlObjectView.post(new Runnable() {
			@Override
			public void run() {
				htmlObjectView.consumeDialog();
			}
		});
	}

	@JavascriptInterface
	public void playSound(final String soundUrl) {
		htmlObjectView.post(new Runnable() {
			@Override
			public void run() {
				// The sound plays against the engine activity, not the object's own view.
				new AudioPlayerManager(false).playSound(soundUrl, PlayingManager.getInstance().engineActivity, true, false);
			}
		});
	}

	@JavascriptInterface
	public void video(final String src) {
		htmlObjectView.post(new Runnable() {
			@Override
			public void run() {
				MediaPlayerActivity.playMedia(src);
			}
		});
	}
}
