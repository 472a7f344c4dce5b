/*
 * Animation listener that, 100 ms after the animation ends, posts a ViewRemovingRunnable on the
 * activity's container to remove the given image view; start and repeat events are ignored.
 */
package com.oblavan.base;

import android.view.animation.Animation;
import android.widget.ImageView;

class ViewRemovingAnimationListener implements Animation.AnimationListener {
	final EngineActivity activity;
	final ImageView view;
	
    ViewRemovingAnimationListener(EngineActivity activity, ImageView view) {
		this.activity = activity;
		this.view = view;
    }
    
    @Override
    public void onAnimationStart(Animation arg0) {				
    }				
    @Override
    public void onAnimationRepeat(Animation arg0) {
    }
    @Override
    public void onAnimationEnd(Animation arg0) {
    	activity.container.postDelayed(new ViewRemovingRunnable(this), 100);								
    }
}
