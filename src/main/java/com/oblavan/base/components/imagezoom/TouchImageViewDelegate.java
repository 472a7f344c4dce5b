package com.oblavan.base.components.imagezoom;

import android.view.MotionEvent;

/**
 * Told by a TouchImageView when its image moved or zoomed, when it was tapped, and about the part
 * of a drag the image could not follow (used to swipe between pages).
 */
public interface TouchImageViewDelegate {
	/**
	 * Called after each move or zoom; zoomed carries the image's new zoom state.
	 */
	void touchImageViewUpdated(boolean zoomed);
	void click(MotionEvent event);
	void touchMoveOver();
	void unusedTouchMoveOffset(float offsetX, float offsetY);
}
