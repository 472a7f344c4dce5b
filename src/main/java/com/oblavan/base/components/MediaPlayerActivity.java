/*
 * Plays one video full screen. playMedia starts this activity from the top activity with the
 * source in the "src" extra. onCreate builds a black FrameLayout holding a VideoView, ties
 * completion and errors to finish, and starts playback.
 */
package com.oblavan.base.components;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.oblavan.base.PlayingManager;
import com.oblavan.base.Settings;
import com.oblavan.furetutils.ExtendedActivity;

/**
 * Plays a video full screen, a file of the played game or a URL, and closes at its end.
 */
public class MediaPlayerActivity extends ExtendedActivity {

	public static void playMedia(String src) {
		Activity activity = Settings.getInstance().topActivity();
		activity.startActivity(new Intent(activity, MediaPlayerActivity.class).putExtra("src", src));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature has to be requested before setContentView below, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		String src = getIntent().getStringExtra("src");
		Uri uri = src.contains("://") ? Uri.parse(src) : Uri.fromFile(PlayingManager.getInstance().getFilesDirectory(src));

		FrameLayout root = new FrameLayout(this);
		root.setBackgroundColor(Color.BLACK);
		VideoView video = new VideoView(this);
		root.addView(video, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
		setContentView(root);

		// The controller gives the user play, pause and seek over the video.
		video.setMediaController(new MediaController(this));
		video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				finish();
			}
		});
		video.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				finish();
				// Returning true marks the error handled, so VideoView shows no error dialog of
				// its own and the activity just closes.
				return true;
			}
		});
		video.setVideoURI(uri);
		// VideoView holds the start until the media is prepared, so calling it right after
		// setVideoURI works.
		video.start();
	}
}
