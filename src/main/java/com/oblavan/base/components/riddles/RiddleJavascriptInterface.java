/*
 * Lets JavaScript in a riddle's WebView reach native code through @JavascriptInterface methods,
 * which forward to the owning RiddleView, audio playback, media playback, an external YouTube view
 * or the debug log. Most calls are re-posted to the engine activity's UI thread, because WebView
 * runs bridge methods off that thread and view work must happen on it.
 */
package com.oblavan.base.components.riddles;

import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;

import com.oblavan.base.PlayingManager;
import com.oblavan.base.components.MediaPlayerActivity;
import com.oblavan.base.components.audio.AudioPlayerManager;
import com.oblavan.utils.Debug;

public class RiddleJavascriptInterface {
	RiddleView riddleView;
	
	public RiddleJavascriptInterface(RiddleView riddleView) {
		this.riddleView = riddleView;
	}

	/**
	 * The parameters are final so the anonymous Runnable can capture them; RiddleView is only
	 * touched inside run(), on the UI thread.
	 */
	@JavascriptInterface
	public void showButton(final int type, final int seconds) {
		PlayingManager.getInstance().engineActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				riddleView.showButton(type, seconds);
			}
		});
	}

	
	@JavascriptInterface
	public void answer(final int answer_id) {
		PlayingManager.getInstance().engineActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				riddleView.answer(answer_id);
			}
		});
	}
	
	@JavascriptInterface
	public void answerQCM(final int answer_id, final int right) {
		PlayingManager.getInstance().engineActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				riddleView.answerQCM(answer_id, right);
			}
		});
	}
	
	@JavascriptInterface
	public void playSound(final String soundUrl) {
		PlayingManager.getInstance().engineActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A new AudioPlayerManager is built for each call, so each sound request from the
				// page gets its own manager instance.
				new AudioPlayerManager(false).playSound(soundUrl, PlayingManager.getInstance().engineActivity, true, false);
			}
		});
	}

	@JavascriptInterface
	public void video(final String src) {
		PlayingManager.getInstance().engineActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				MediaPlayerActivity.playMedia(src);
			}
		});

	}
	/**
	 * Unlike most bridge methods, this one starts the activity directly on the calling thread; src
	 * is appended as the v query value of a YouTube watch URL.
	 */
	@JavascriptInterface
	public void youtubeVideo(final String src) {
		String url = "https://www.youtube.com/watch?v=" + src;
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		i.putExtra("force_fullscreen",true);
		PlayingManager.getInstance().engineActivity.startActivity(i);
	}
	@JavascriptInterface
	public void next() {
		PlayingManager.getInstance().engineActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				riddleView.next();
			}
		});
	}
	
	/**
	 * Runs on the calling thread and tags page messages with JDP_UI.
	 */
	@JavascriptInterface
	public void Log(final String log) {
		Debug.log("JDP_UI", log);
	}
}
