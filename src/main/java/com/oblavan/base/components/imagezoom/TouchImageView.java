package com.oblavan.base.components.imagezoom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;
import android.widget.ImageView;

/**
 * ImageView zoomed with two fingers and moved with one. The image first fits the view (fills it in
 * crop mode); it never gets smaller than that, nor more than four times bigger. A tap goes to
 * tapped(), and the part of a drag the image could not follow goes to the delegate.
 */
public class TouchImageView extends ImageView {
	public TouchImageViewDelegate delegate;
	boolean crop = false;
	/**
	 * Relative to minScale: at most four times the fitted size.
	 */
	static final float MAX_ZOOM = 4f;
	Matrix matrix = new Matrix();
	/**
	 * Screen pixels per picture pixel; minScale is the fitted scale.
	 */
	float minScale = 1, scale = 1;
	ScaleGestureDetector scaleDetector;
	PointF down = new PointF(), last = new PointF();
	boolean moved, scaled;
	/**
	 * Unused drag summed over one gesture; reset on ACTION_DOWN.
	 */
	float unusedX, unusedY;
	int touchSlop;

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// MATRIX makes the view draw with setImageMatrix.
		setScaleType(ScaleType.MATRIX);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				scaled = true;
				zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		// a quick second tap is a tap, not the start of a one-finger zoom
		scaleDetector.setQuickScaleEnabled(false);
	}

	/**
	 * Shows the bitmap (null clears the view); it is fitted as soon as the view has its size.
	 */
	public void setBitmapWaitingLayout(Bitmap bitmap) {
		setImageBitmap(bitmap);
		// fit does nothing until the view has a size; onSizeChanged fits the picture then.
		fit();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fit();
	}

	/**
	 * Back to the whole image, centred.
	 */
	public void fit() {
		Drawable d = getDrawable();
		if (d == null || getWidth() == 0 || getHeight() == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0)
			return;
		float sx = getWidth() / (float)d.getIntrinsicWidth();
		float sy = getHeight() / (float)d.getIntrinsicHeight();
		// Example: a 2000×1000 picture in a 1000×1000 view gives sx 0.5 and sy 1. Fitting uses 0.5
		// and leaves bands; crop uses 1 and cuts the sides.
		minScale = crop ? Math.max(sx, sy) : Math.min(sx, sy);
		scale = minScale;
		matrix.setScale(scale, scale);
		// Centres the picture; in the example the fitted one gets a top offset of (1000 - 500) / 2
		// = 250.
		matrix.postTranslate((getWidth() - d.getIntrinsicWidth() * scale) / 2, (getHeight() - d.getIntrinsicHeight() * scale) / 2);
		updated();
	}

	/**
	 * Zooms to zoom times the fitted size, with the point (fractions of the image) in the middle.
	 */
	public void centerOn(double nx, double ny, float zoom) {
		Drawable d = getDrawable();
		if (d == null || getWidth() == 0)
			return;
		// The zoom is kept between 1 and 4 times the fitted size.
		scale = minScale * Math.max(1f, Math.min(zoom, MAX_ZOOM));
		matrix.setScale(scale, scale);
		matrix.postTranslate((float)(getWidth() / 2 - nx * d.getIntrinsicWidth() * scale), (float)(getHeight() / 2 - ny * d.getIntrinsicHeight() * scale));
		// Pulls the picture back over the view, since a point near an edge cannot be centred.
		moveBy(0, 0);
		updated();
	}

	protected void zoomBy(float factor, float focusX, float focusY) {
		if (getDrawable() == null)
			return;
		float newScale = Math.max(minScale, Math.min(scale * factor, minScale * MAX_ZOOM));
		// Scaling about the focus keeps the point between the fingers still; moveBy then fixes the
		// edges.
		matrix.postScale(newScale / scale, newScale / scale, focusX, focusY);
		scale = newScale;
		moveBy(0, 0);
		updated();
	}

	/**
	 * Moves the image, keeping it over the view (centred when smaller than the view), and returns
	 * the part of the move that could not be made.
	 */
	protected PointF moveBy(float dx, float dy) {
		Drawable d = getDrawable();
		if (d == null)
			return new PointF(dx, dy);
		float[] v = new float[9];
		matrix.getValues(v);
		float tx = limit(v[Matrix.MTRANS_X] + dx, getWidth(), d.getIntrinsicWidth() * scale);
		float ty = limit(v[Matrix.MTRANS_Y] + dy, getHeight(), d.getIntrinsicHeight() * scale);
		matrix.postTranslate(tx - v[Matrix.MTRANS_X], ty - v[Matrix.MTRANS_Y]);
		// What was asked minus what was done. Example: at the left edge, a 30 px drag right leaves
		// 30 px unused.
		return new PointF(v[Matrix.MTRANS_X] + dx - tx, v[Matrix.MTRANS_Y] + dy - ty);
	}

	private static float limit(float t, float viewSize, float imageSize) {
		if (imageSize <= viewSize)
			return (viewSize - imageSize) / 2;
		// Example: a 1500 px picture in a 1000 px view keeps its offset between -500 and 0. An 800
		// px one always sits at 100.
		return Math.max(viewSize - imageSize, Math.min(0, t));
	}

	protected void updated() {
		setImageMatrix(matrix);
		invalidate();
		if (delegate != null)
			delegate.touchImageViewUpdated(scale > minScale * 1.01f);
	}

	/**
	 * A point of the view as fractions (0..1 inside the image) of the image's width and height.
	 */
	public PointF viewToImage(float x, float y) {
		// Needs a drawable.
		Drawable d = getDrawable();
		Matrix inverse = new Matrix();
		matrix.invert(inverse);
		float[] p = {x, y};
		inverse.mapPoints(p);
		return new PointF(p[0] / d.getIntrinsicWidth(), p[1] / d.getIntrinsicHeight());
	}

	/**
	 * Where a point given as fractions of the image is shown in the view.
	 */
	public PointF imageToView(double nx, double ny) {
		// Needs a drawable.
		Drawable d = getDrawable();
		float[] p = {(float)(nx * d.getIntrinsicWidth()), (float)(ny * d.getIntrinsicHeight())};
		matrix.mapPoints(p);
		return new PointF(p[0], p[1]);
	}

	/**
	 * Called for a tap (no drag, no zoom); tells the delegate.
	 */
	protected void tapped(MotionEvent event) {
		if (delegate != null)
			delegate.click(event);
	}

	/**
	 * A tap calls performClick so that click listeners and accessibility see it.
	 */
	@Override
	public boolean performClick() {
		return super.performClick();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector sees every event so it can follow the pointers.
		scaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			down.set(event.getX(), event.getY());
			last.set(down);
			moved = scaled = false;
			unusedX = unusedY = 0;
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// the finger left on the screen carries on the drag
			int other = event.getActionIndex() == 0 ? 1 : 0;
			last.set(event.getX(other), event.getY(other));
			break;
		case MotionEvent.ACTION_MOVE:
			// With two fingers the pinch moves the picture; one-finger drags are left out.
			if (event.getPointerCount() > 1 || scaleDetector.isInProgress())
				break;
			// A drag starts only past the touch slop, so a small wobble during a tap stays a tap.
			if (!moved && Math.hypot(event.getX() - down.x, event.getY() - down.y) > touchSlop)
				moved = true;
			if (moved) {
				PointF unused = moveBy(event.getX() - last.x, event.getY() - last.y);
				last.set(event.getX(), event.getY());
				updated();
				if (unused.x != 0 || unused.y != 0) {
					unusedX += unused.x;
					unusedY += unused.y;
					if (delegate != null)
						delegate.unusedTouchMoveOffset(unusedX, unusedY);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// A cancel never counts as a tap; like any drag or pinch it ends the gesture for the
			// delegate.
			if (!moved && !scaled && event.getActionMasked() == MotionEvent.ACTION_UP) {
				performClick();
				tapped(event);
			} else if (delegate != null)
				delegate.touchMoveOver();
			break;
		}
		// Always consumed, so the view gets the rest of the gesture.
		return true;
	}
}
