/*
 * Shows a game picture, fitted or cropped, over a live camera preview or over black, with an
 * optional caption bar, titles that fade in turn and an optional shot button. The camera opens
 * only in the permission callback, and the preview can start only once the surface exists. For
 * this reason startPreview is called from both paths and does nothing until both are ready;
 * onPause releases the camera again. A shot draws the photo and the overlay into one bitmap. The
 * bitmap either goes to the current answer's controller, which closes the activity, or is saved to
 * the library while the preview restarts.
 */
package com.oblavan.base.components.objects;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblavan.base.PlayingManager;
import com.oblavan.base.Settings;
import com.oblavan.base.system.PermissionsManager;
import com.oblavan.base.system.PermissionsResultInterface;
import com.oblavan.furetutils.MeasureUtils;
import com.oblavan.utils.JDPEventLogger;
import com.oblavan.utils.Misc;

import java.io.IOException;

/**
 * A picture of the game shown over the live camera ("reality") or alone, with a caption and titles
 * that fade in one after the other. With the shot button, the camera picture with the overlay
 * drawn on it goes to the current answer (a user parameter picture, forAnswer) or to the photo
 * library.
 */
public class OverlayCameraObjectActivity extends Activity implements SurfaceHolder.Callback, PermissionsResultInterface {
	String asset;
	/**
	 * showReality adds the camera preview. forAnswer sends the shot to the current answer instead
	 * of the library. scaleCrop makes the overlay fill and crop rather than fit, both on screen
	 * and in the shot.
	 */
	boolean showReality, forAnswer, scaleCrop;
	String[] titles;
	PermissionsManager permissionsManager;
	Camera camera;
	SurfaceView preview;
	/**
	 * Set by the SurfaceHolder callbacks. The camera may open before or after the surface appears,
	 * so both are checked.
	 */
	boolean surfaceReady = false;
	ImageView overlay;
	TextView titleView;

	public static void launch(Context context, String asset, String caption, String fadingTitles, boolean showReality, boolean cameraShot, boolean forAnswer, boolean scaleCrop) {
		Intent intent = new Intent(context, OverlayCameraObjectActivity.class);
		intent.putExtra("asset", asset);
		intent.putExtra("caption", caption);
		intent.putExtra("fadingTitles", fadingTitles);
		intent.putExtra("showReality", showReality);
		intent.putExtra("cameraShot", cameraShot);
		intent.putExtra("forAnswer", forAnswer);
		intent.putExtra("scaleCrop", scaleCrop);
		// Starting an activity from a context that is not an activity needs a new task.
		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		JDPEventLogger.getInstance().addEvent("Start OverlayCameraObjectActivity");
		context.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Intent intent = getIntent();
		asset = intent.getStringExtra("asset");
		String caption = intent.getStringExtra("caption");
		String fadingTitles = intent.getStringExtra("fadingTitles");
		// Without this extra, the live camera is shown.
		showReality = intent.getBooleanExtra("showReality", true);
		forAnswer = intent.getBooleanExtra("forAnswer", false);
		scaleCrop = intent.getBooleanExtra("scaleCrop", false);
		permissionsManager = new PermissionsManager(this);

		FrameLayout root = new FrameLayout(this);
		root.setBackgroundColor(Color.BLACK);
		FrameLayout.LayoutParams full = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		if (showReality) {
			preview = new SurfaceView(this);
			preview.getHolder().addCallback(this);
			root.addView(preview, full);
		}
		overlay = new ImageView(this);
		overlay.setScaleType(scaleCrop ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
		if (asset != null && asset.length() > 0)
			overlay.setImageDrawable(Drawable.createFromPath(PlayingManager.getInstance().getFilesDirectory(asset).getPath()));
		root.addView(overlay, full);

		titleView = new TextView(this);
		titleView.setTextColor(Color.WHITE);
		titleView.setShadowLayer(4, 1, 1, Color.BLACK);
		titleView.setTextSize(26);
		titleView.setGravity(Gravity.CENTER);
		root.addView(titleView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		// Titles are separated by '#', so "Welcome#Look up" shows two titles in turn; a missing or
		// empty string shows none.
		titles = (fadingTitles == null || fadingTitles.length() == 0) ? new String[0] : fadingTitles.split("#");
		// With no titles, index 0 is already past the end, so the title view is hidden at once.
		showTitle(0);

		if (caption != null && caption.length() > 0) {
			TextView captionView = new TextView(this);
			captionView.setText(caption);
			captionView.setTextColor(Color.WHITE);
			// The caption has a half-transparent black background.
			captionView.setBackgroundColor(0x80000000);
			captionView.setGravity(Gravity.CENTER);
			int pad = MeasureUtils.dipToPixel(8);
			captionView.setPadding(pad, pad, pad, pad);
			root.addView(captionView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP));
		}

		if (intent.getBooleanExtra("cameraShot", false)) {
			Button shot = new Button(this);
			shot.setText(Settings.getString("jdp_TakePicture"));
			shot.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					takePicture();
				}
			});
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
			lp.bottomMargin = MeasureUtils.dipToPixel(16);
			root.addView(shot, lp);
		}
		setContentView(root);
	}

	/**
	 * Each title fades in, stays a moment and fades out before the next one.
	 */
	protected void showTitle(final int i) {
		// Each title takes 800 ms to fade in, stays 1.5 s, and takes 800 ms to fade out. The chain
		// ends by hiding the view after the last index.
		if (i >= titles.length) {
			titleView.setVisibility(View.GONE);
			return;
		}
		titleView.setText(titles[i]);
		titleView.setAlpha(0f);
		titleView.animate().alpha(1f).setStartDelay(0).setDuration(800).withEndAction(new Runnable() {
			@Override
			public void run() {
				titleView.animate().alpha(0f).setStartDelay(1500).setDuration(800).withEndAction(new Runnable() {
					@Override
					public void run() {
						showTitle(i + 1);
					}
				});
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The permission is requested on every resume because onPause releases the camera. The
		// answer arrives in permissionResult.
		if (showReality)
			permissionsManager.requestCameraPermission(PermissionsManager.CAMERA_OVERLAY_PERMISSION_CODE, this);
	}

	@Override
	protected void onPause() {
		// Setting camera to null after the release lets the next resume open it again.
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		permissionsManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * Without the permission or a camera, the overlay is shown alone.
	 */
	@Override
	public void permissionResult(int requestCode, boolean granted) {
		// A camera that is already open is kept rather than opened a second time.
		if (!granted || camera != null)
			return;
		try {
			// Camera.open() throws when the camera cannot be opened; camera then stays null, and
			// startPreview does nothing.
			camera = Camera.open();
		} catch (RuntimeException e) {
			camera = null;
		}
		startPreview();
	}

	protected void startPreview() {
		// The preview needs both an open camera and a ready surface, whichever comes last.
		if (camera == null || !surfaceReady)
			return;
		try {
			camera.setPreviewDisplay(preview.getHolder());
			// In portrait the preview is turned 90 degrees to match the screen.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
				camera.setDisplayOrientation(90);
			camera.startPreview();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceReady = true;
		startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Marking the surface as gone makes later startPreview calls skip it.
		surfaceReady = false;
	}

	protected void takePicture() {
		if (camera == null) {
			// Without a camera, the shot is the overlay on black at screen size.
			pictureTaken(null);
			return;
		}
		try {
			// Camera.takePicture stops the preview, so pictureTaken restarts it after saving.
			camera.takePicture(null, null, new Camera.PictureCallback() {
				@Override
				public void onPictureTaken(byte[] data, Camera cam) {
					// decodeByteArray returns null for data it cannot decode, and pictureTaken
					// handles that like no photo.
					pictureTaken((data == null) ? null : BitmapFactory.decodeByteArray(data, 0, data.length));
				}
			});
		} catch (RuntimeException e) {
			// a shot is already in progress; the preview is not running
		}
	}

	/**
	 * The photo (or black, when the camera gave none) with the overlay drawn as it is shown.
	 */
	protected void pictureTaken(Bitmap photo) {
		// In portrait the photo is rotated 90 degrees, the same turn given to the preview.
		if (photo != null && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			Matrix m = new Matrix();
			m.postRotate(90);
			photo = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), m, true);
		}
		// The result takes the photo's size, or the screen's size when there is no photo.
		int w = (photo != null) ? photo.getWidth() : getResources().getDisplayMetrics().widthPixels;
		int h = (photo != null) ? photo.getHeight() : getResources().getDisplayMetrics().heightPixels;
		Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		canvas.drawColor(Color.BLACK);
		if (photo != null)
			canvas.drawBitmap(photo, 0, 0, null);
		Drawable d = overlay.getDrawable();
		if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
			// The overlay is scaled as on screen. For a 4000x3000 photo and a 1000x1000 overlay,
			// sx=4 and sy=3. Fitting uses 3, giving 3000x3000 centred from x=500 to 3500. Cropping
			// uses 4, giving 4000x4000 cut off at the top and bottom.
			float sx = w / (float)d.getIntrinsicWidth(), sy = h / (float)d.getIntrinsicHeight();
			float s = scaleCrop ? Math.max(sx, sy) : Math.min(sx, sy);
			int dw = (int)(d.getIntrinsicWidth() * s), dh = (int)(d.getIntrinsicHeight() * s);
			d.setBounds((w - dw) / 2, (h - dh) / 2, (w + dw) / 2, (h + dh) / 2);
			d.draw(canvas);
		}
		// In answer mode the picture goes to the current answer and the activity closes. Otherwise
		// it is saved to the library under the asset's name (picture.png when the asset is null),
		// and the preview restarts for another shot.
		if (forAnswer) {
			PlayingManager.getInstance().currentAnswer.controller.userParamImage(result);
			finish();
		} else {
			Misc.savePictureToLibrary(this, result, (asset != null) ? asset : "picture.png", true);
			if (camera != null)
				camera.startPreview();
		}
	}
}
