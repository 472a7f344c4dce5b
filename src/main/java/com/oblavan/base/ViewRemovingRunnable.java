/*
 * Runnable that, when run, removes its listener's image view from that listener's activity
 * container.
 */
package com.oblavan.base;

class ViewRemovingRunnable implements Runnable {
	final ViewRemovingAnimationListener listener;
	
    ViewRemovingRunnable(ViewRemovingAnimationListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        this.listener.activity.container.removeView(this.listener.view);
    }
}
