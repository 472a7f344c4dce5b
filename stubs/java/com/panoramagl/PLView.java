// Stand-in for PanoramaGL's PLView: an Activity that shows its panorama in a plain view (no GL): the part of the
// equirectangular image in the camera's field of view, and the hotspots. A drag turns the camera in finger mode
// (the stand-in reads no motion sensors, so sensorial rotation is finger mode too); a tap goes to the listener.
package com.panoramagl;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.panoramagl.hotspots.PLHotspot;
import com.panoramagl.ios.structs.CGPoint;
import com.panoramagl.structs.PLPosition;

public class PLView extends Activity implements PLIView {
	private PLViewListener listener;
	private PLSpherical2Panorama panorama;
	private PanoramaSurface surface;
	private boolean locked = false;
	private boolean fingerMode = false;
	private float autoRotateSpeed = 0;

	/** Turns the camera by autoRotateSpeed degrees every 40 ms. */
	private final Runnable autoRotate = new Runnable() {
		@Override
		public void run() {
			if (panorama != null)
				panorama.camera.lookAt(panorama.camera.pitch, panorama.camera.yaw + autoRotateSpeed);
			surface.invalidate();
			surface.postDelayed(this, 40);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		surface = new PanoramaSurface(this);
		surface.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		setContentView(onContentViewCreated(surface));
	}

	/** Returns the view to show; subclasses may wrap the panorama's view. */
	protected View onContentViewCreated(View view) {
		return view;
	}

	@Override
	protected void onDestroy() {
		surface.removeCallbacks(autoRotate);
		super.onDestroy();
	}

	public void setListener(PLViewListener listener) {
		this.listener = listener;
	}

	public void setPanorama(PLSpherical2Panorama panorama) {
		this.panorama = panorama;
		surface.invalidate();
	}

	/** Looks straight ahead again. */
	public void reset() {
		if (panorama != null)
			panorama.camera.lookAt(0, 0);
		surface.invalidate();
	}

	/** A locked view takes no touches. */
	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	// The stand-in has no reset gesture, no shake reset and no inertial scrolling.
	public void setResetEnabled(boolean enabled) {
	}

	public void setShakeResetEnabled(boolean enabled) {
	}

	public void setScrollingEnabled(boolean enabled) {
	}

	/** Offsets of the sensorial rotation, which the stand-in does not have. */
	public void setGyroOffset(float x, float y) {
	}

	public void startSensorialRotation() {
		fingerMode = true;
	}

	public void setFingerMode(boolean fingerMode) {
		this.fingerMode = fingerMode;
	}

	/** Degrees per step, negative to the left; 0 stops. */
	public void rotateAuto(float speed) {
		autoRotateSpeed = speed;
		surface.removeCallbacks(autoRotate);
		if (speed != 0)
			surface.post(autoRotate);
	}

	protected void cancelAutoRotate() {
		rotateAuto(0);
	}

	/** Called when a drag turns the camera. */
	protected void fingerMoved() {
	}

	/** Lets the panorama go before it is destroyed. */
	public void destroyByebye() {
		cancelAutoRotate();
		panorama = null;
	}

	private static float wrap(float degrees) {
		return ((degrees + 180) % 360 + 360) % 360 - 180;
	}

	class PanoramaSurface extends View {
		private float lastX, lastY;
		private boolean moved;

		PanoramaSurface(Context context) {
			super(context);
		}

		/** Screen pixels per degree: the camera's field of view spans the width. */
		private float ppd() {
			return getWidth() / panorama.camera.fov;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			if (panorama == null || panorama.image == null || getWidth() == 0)
				return;
			PLCamera c = panorama.camera;
			float ppd = ppd();
			float w = panorama.image.bitmap.getWidth(), h = panorama.image.bitmap.getHeight();
			for (int turn = -1; turn <= 1; turn++) {
				Matrix m = new Matrix();
				m.setScale(360 / w * ppd, 180 / h * ppd);
				m.postTranslate(getWidth() / 2f + (turn * 360 - 180 - c.yaw) * ppd, getHeight() / 2f - (90 - c.pitch) * ppd);
				canvas.drawBitmap(panorama.image.bitmap, m, null);
			}
			for (PLHotspot s : panorama.hotspots) {
				float x = getWidth() / 2f + wrap(s.ath - c.yaw) * ppd, y = getHeight() / 2f - (s.atv - c.pitch) * ppd;
				float hw = s.width * 360 * ppd / 2, hh = s.height * 360 * ppd / 2;
				canvas.drawBitmap(s.image.bitmap, null, new RectF(x - hw, y - hh, x + hw, y + hh), null);
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent e) {
			if (locked || panorama == null || getWidth() == 0)
				return true;
			PLCamera c = panorama.camera;
			switch (e.getAction()) {
			case MotionEvent.ACTION_DOWN:
				lastX = e.getX();
				lastY = e.getY();
				moved = false;
				break;
			case MotionEvent.ACTION_MOVE:
				if (!moved && Math.hypot(e.getX() - lastX, e.getY() - lastY) < ViewConfiguration.get(getContext()).getScaledTouchSlop())
					break;
				moved = true;
				if (fingerMode) {
					c.lookAt(c.pitch + (e.getY() - lastY) / ppd(), c.yaw - (e.getX() - lastX) / ppd());
					lastX = e.getX();
					lastY = e.getY();
					cancelAutoRotate();
					fingerMoved();
					invalidate();
				}
				break;
			case MotionEvent.ACTION_UP:
				if (!moved && listener != null) {
					float lon = wrap(c.yaw + (e.getX() - getWidth() / 2f) / ppd());
					float lat = Math.max(-90, Math.min(90, c.pitch - (e.getY() - getHeight() / 2f) / ppd()));
					double la = Math.toRadians(lat), lo = Math.toRadians(lon);
					listener.onDidTapScreenPoint(PLView.this, new CGPoint(e.getX(), e.getY()),
							new PLPosition((float) (Math.cos(la) * Math.sin(lo)), (float) Math.sin(la), (float) (Math.cos(la) * Math.cos(lo))), lat, lon);
				}
				break;
			}
			return true;
		}
	}
}
