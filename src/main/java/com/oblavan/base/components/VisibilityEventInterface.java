package com.oblavan.base.components;

/**
 * A view told when it becomes, or stops being, the top view of its flipper.
 */
public interface VisibilityEventInterface {
	/**
	 * Called when the view becomes the top view of its flipper.
	 */
	void gotVisible();
	/**
	 * Called when the view stops being the top view.
	 */
	void gotInvisible();
}
