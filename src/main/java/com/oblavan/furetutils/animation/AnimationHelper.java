/*
 * Fades a view in or out over FADE_DURATION milliseconds with an AlphaAnimation, first stopping
 * any animation already running on it.
 */
package com.oblavan.furetutils.animation;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

/**
 * Short fade animations that also set the final visibility.
 */
public class AnimationHelper {

	public static final long FADE_DURATION = 300;

	public static void fadeIn(View v) {
		v.clearAnimation();
		// The view is made visible before the animation starts, so the fade shows from its first
		// frame.
		v.setVisibility(View.VISIBLE);
		AlphaAnimation a = new AlphaAnimation(0f, 1f);
		a.setDuration(FADE_DURATION);
		v.startAnimation(a);
	}

	public static void fadeOut(final View v) {
		v.clearAnimation();
		AlphaAnimation a = new AlphaAnimation(1f, 0f);
		a.setDuration(FADE_DURATION);
		a.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Visibility is set only when the fade ends, so the view keeps its place in the
				// layout while it fades.
				v.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		v.startAnimation(a);
	}
}
