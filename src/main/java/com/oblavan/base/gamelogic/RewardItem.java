package com.oblavan.base.gamelogic;

import android.graphics.drawable.Drawable;

/**
 * One line of a rewards popup: its text, its icon, and the object it opens (-1 for none).
 */
public class RewardItem {
	public final String text;
	public final Drawable drawable;
	/**
	 * -1 when this line opens no object.
	 */
	public final int objectID;

	public RewardItem(String text, Drawable drawable, int objectID) {
		this.text = text;
		this.drawable = drawable;
		this.objectID = objectID;
	}

	/** The ArrayAdapter of the popup shows this. */
	@Override
	public String toString() {
		return text;
	}
}
