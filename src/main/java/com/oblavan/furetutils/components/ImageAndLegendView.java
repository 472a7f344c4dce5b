/*
 * Builds a vertical button in code from an ImageView and a single-line TextView. The image takes
 * the height the legend leaves, centred and scaled to fit. The legend hides itself when set to
 * null or empty text.
 */
package com.oblavan.furetutils.components;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * An image with a short legend below it, used as a button. In XML, android:src gives the image.
 */
public class ImageAndLegendView extends LinearLayout {

	static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

	ImageView image;
	TextView legend;

	public ImageAndLegendView(Context context) {
		this(context, null);
	}

	public ImageAndLegendView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);
		setClickable(true);

		image = new ImageView(context);
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		image.setAdjustViewBounds(true);
		// android:src is read as a raw resource id from the attribute set. When it is missing or
		// not a resource reference, the result is 0 and the image stays empty.
		int src = attrs == null ? 0 : attrs.getAttributeResourceValue(ANDROID_NS, "src", 0);
		if (src != 0) image.setImageResource(src);
		addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

		legend = new TextView(context);
		legend.setGravity(Gravity.CENTER);
		legend.setTextColor(0xFF333333);
		legend.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		legend.setSingleLine(true);
		addView(legend, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public void setImageDrawable(Drawable d) {
		image.setImageDrawable(d);
	}

	public void setLegendText(String text) {
		legend.setText(text);
		// GONE rather than INVISIBLE, so the weighted image also takes the legend's space.
		legend.setVisibility(text == null || text.length() == 0 ? GONE : VISIBLE);
	}
}
