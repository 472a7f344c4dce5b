package com.oblavan.base.components.portal;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A horizontal row of buttons under a game row (GameRowView keeps a field of this type).
 */
public class ButtonRow extends LinearLayout {

	public ButtonRow(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Takes attributes so the row can be inflated from layout XML; children are laid side by
		// side.
		setOrientation(HORIZONTAL);
	}
}
