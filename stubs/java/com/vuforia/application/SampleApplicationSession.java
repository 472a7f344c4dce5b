// Stand-in for the Vuforia sample framework's session: runs the control's lifecycle callbacks. There is no camera,
// so only the mode without AR starts; with AR the initialisation reports the missing camera.
package com.vuforia.application;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

import com.vuforia.CameraDevice;
import com.vuforia.Renderer;
import com.vuforia.Vec2F;
import com.vuforia.VideoBackgroundConfig;
import com.vuforia.VideoMode;

public class SampleApplicationSession {
	private final SampleApplicationControl control;
	private final boolean withoutAR;
	private Activity activity;
	private boolean started = false;
	private int screenWidth;
	private int screenHeight;

	public SampleApplicationSession(SampleApplicationControl control, boolean withoutAR) {
		this.control = control;
		this.withoutAR = withoutAR;
	}

	/** Reports the result later on the main thread, as an initialisation task would. */
	public void initAR(Activity activity, int screenOrientation) {
		this.activity = activity;
		activity.setRequestedOrientation(screenOrientation);
		// Unlike the samples' session, this stub never calls doInitTrackers or doLoadTrackersData
		// before onInitARDone.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (withoutAR)
					control.onInitARDone(null);
				else
					control.onInitARDone(new SampleApplicationException(SampleApplicationException.CAMERA_INITIALIZATION_FAILURE, "No camera available"));
			}
		});
	}

	public void startAR() {
		configureVideoBackground();
		started = true;
		control.onVuforiaStarted();
	}

	public void pauseAR() {
	}

	public void onResume() {
		if (started)
			control.onVuforiaResumed();
	}

	public void stopAR() {
		started = false;
	}

	public void onConfigurationChanged() {
		if (started)
			configureVideoBackground();
	}

	public int getScreenWidth() {
		return screenWidth;
	}

	public int getScreenHeight() {
		return screenHeight;
	}

	public boolean isPortrait() {
		return screenHeight >= screenWidth;
	}

	/** The camera image, turned upright in portrait, is scaled to cover the screen and centred. */
	private void configureVideoBackground() {
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		VideoMode vm = CameraDevice.getInstance().getVideoMode(-1);
		float w = isPortrait() ? vm.getHeight() : vm.getWidth();
		float h = isPortrait() ? vm.getWidth() : vm.getHeight();
		float scale = Math.max(screenWidth / w, screenHeight / h);
		Renderer.getInstance().setVideoBackgroundConfig(new VideoBackgroundConfig(new Vec2F(w * scale, h * scale), new Vec2F(0, 0)));
	}
}
