package com.oblavan.furetutils.animation;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.Marker;

import java.util.List;

/**
 * Plays an animated marker: sets the marker's icon to each image in turn, each for the duration
 * of the matching frame of the animation, looping unless the animation is one-shot.
 */
public class MarkerAnimator {
	private Marker marker;
	private final List<BitmapDescriptor> descriptors;
	private final AnimationDrawable animation;
	private Handler handler;
	/**
	 * Index of the image shown now.
	 */
	private int frame;

	private final Runnable step = new Runnable() {
		@Override
		public void run() {
			frame++;
			// After the last image, a one-shot animation stops on it and any other animation
			// starts again from the first.
			if (frame >= descriptors.size()) {
				if (animation.isOneShot()) {
					return;
				}
				frame = 0;
			}
			marker.setIcon(descriptors.get(frame));
			// Each image stays up for its own frame's duration, for example 100 ms and then 250
			// ms.
			handler.postDelayed(this, animation.getDuration(frame));
		}
	};

	public MarkerAnimator(Marker marker, List<BitmapDescriptor> descriptors, AnimationDrawable animation) {
		this.marker = marker;
		this.descriptors = descriptors;
		this.animation = animation;
	}

	public BitmapDescriptor getInitialBitmapDescriptor() {
		// The list must hold at least one image.
		return descriptors.get(0);
	}

	public void setMarker(Marker marker) {
		// For a re-created marker. The next step sets its icon.
		this.marker = marker;
	}

	/**
	 * Only an AnimationDrawable with more than one frame animates.
	 */
	public boolean isAnimation() {
		// Call start only when this is true, because start reads animation.
		return animation != null && descriptors.size() > 1;
	}

	/**
	 * Restarts from the first image; the steps run on the activity's main thread.
	 */
	public void start(Activity activity) {
		// Cancels any earlier run, so two step loops never run at once.
		stop();
		handler = new Handler(activity.getMainLooper());
		frame = 0;
		// The first image is shown at once, and the first step comes after frame 0's duration.
		marker.setIcon(descriptors.get(0));
		handler.postDelayed(step, animation.getDuration(0));
	}

	public void stop() {
		if (handler != null) {
			handler.removeCallbacks(step);
			// Set to null, so a second stop does nothing.
			handler = null;
		}
	}
}
