/*
 * Builds all of its content once, in the constructor, and exposes no way to change it afterwards.
 * When image is non-null, text and textBackground are ignored. The close icon is added last and
 * only when close is non-null. No click listener is set on the icon here.
 */
package com.oblavan.furetutils.components;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblavan.furetutils.MeasureUtils;

/**
 * A full-screen message on a dimmed ground: an image, or else a text on a panel (textBackground,
 * or a dark one), with a close icon in the top right corner. The whole view takes the clicks.
 */
public class MessageView extends FrameLayout {

	public MessageView(Context context, String text, Drawable image, Drawable textBackground, Drawable close) {
		super(context);
		// Black with alpha 0xB0 out of 0xFF, so the screen underneath stays faintly visible.
		setBackgroundColor(0xB0000000);
		// A clickable view consumes the touches it receives, so taps on the dimmed area do not
		// reach the views below the overlay.
		setClickable(true);
		int margin = MeasureUtils.dipToPixel(24);

		if (image != null) {
			ImageView iv = new ImageView(context);
			iv.setImageDrawable(image);
			// FIT_CENTER together with adjustViewBounds scales a large image down inside the
			// margins, keeps its aspect ratio and shrinks the view to the scaled size.
			iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
			iv.setAdjustViewBounds(true);
			LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
			lp.setMargins(margin, margin, margin, margin);
			addView(iv, lp);
		} else {
			TextView tv = new TextView(context);
			tv.setText(text);
			tv.setTextColor(Color.WHITE);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			tv.setGravity(Gravity.CENTER);
			int p = MeasureUtils.dipToPixel(16);
			tv.setPadding(p, p, p, p);
			if (textBackground != null) tv.setBackground(textBackground);
			else tv.setBackgroundColor(0xFF2F3E4E);
			// Full width minus the margins, so long text wraps inside the panel instead of
			// widening it.
			LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
			lp.setMargins(margin, margin, margin, margin);
			addView(tv, lp);
		}

		if (close != null) {
			ImageView closeView = new ImageView(context);
			closeView.setImageDrawable(close);
			int size = MeasureUtils.dipToPixel(36);
			LayoutParams lp = new LayoutParams(size, size, Gravity.TOP | Gravity.RIGHT);
			// Half the content margin (12 dp when the margin is 24 dp) keeps the icon inside the
			// content's margin band.
			lp.setMargins(0, margin / 2, margin / 2, 0);
			addView(closeView, lp);
		}
	}
}
