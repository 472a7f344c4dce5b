package com.oblavan.furetutils.components;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * An image with a short legend written over its middle (for example a count of lives on a heart).
 * In XML, android:src gives the image; a background set on the view works as well.
 */
public class ImageAndMiddleLegendView extends FrameLayout {

	ImageView image;
	TextView legend;

	public ImageAndMiddleLegendView(Context context) {
		this(context, null);
	}

	public ImageAndMiddleLegendView(Context context, AttributeSet attrs) {
		super(context, attrs);
		image = new ImageView(context);
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// Only a resource reference counts, as in ImageAndLegendView.
		int src = attrs == null ? 0 : attrs.getAttributeResourceValue(ImageAndLegendView.ANDROID_NS, "src", 0);
		if (src != 0) image.setImageResource(src);
		// Both children fill the frame. The legend is added last, so it is drawn over the image,
		// centred.
		addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		legend = new TextView(context);
		legend.setGravity(Gravity.CENTER);
		legend.setTextColor(Color.WHITE);
		legend.setTypeface(Typeface.DEFAULT_BOLD);
		legend.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		// The shadow keeps the white text readable on light images.
		legend.setShadowLayer(2, 1, 1, Color.BLACK);
		addView(legend, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setLegendText(String text) {
		// The legend stays visible even when empty, unlike ImageAndLegendView.
		legend.setText(text);
	}
}
