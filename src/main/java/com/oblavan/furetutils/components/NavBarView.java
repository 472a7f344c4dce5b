package com.oblavan.furetutils.components;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.oblavan.furetutils.MeasureUtils;
import com.oblavan.furetutils.R;
import com.oblavan.furetutils.ViewUtils;

import java.util.ArrayList;

/**
 * The top bar of a screen: a back button on the left, a menu button on the right, and tagged
 * image buttons or views added next to them. Back sends the back key to the activity, menu opens
 * the activity's options menu.
 */
public class NavBarView extends LinearLayout {

	/** Size given to addViewOnTheRight to mean "the size of a bar button". */
	public static final int DEFAULT_SIZE = -666;

	ImageButton backButton;
	ImageButton menuButton;
	/**
	 * The bar's order is back button, leftBox, spacer, rightBox, then menu button. Added buttons
	 * go into the two boxes.
	 */
	LinearLayout leftBox;
	LinearLayout rightBox;

	public NavBarView(Context context) {
		this(context, null);
	}

	public NavBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		setMinimumHeight(MeasureUtils.dipToPixel(44));
		setBackgroundColor(0xFF2F3E4E);

		backButton = newButton(getResources().getDrawable(R.drawable.furet_navbar_back));
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both the down and the up event are sent, so the activity's key handling sees a
				// complete back press.
				Activity a = getActivity();
				if (a != null) {
					a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
					a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
				}
			}
		});
		addView(backButton, buttonParams());

		leftBox = new LinearLayout(context);
		leftBox.setGravity(Gravity.CENTER_VERTICAL);
		addView(leftBox, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

		// This spacer has weight 1, so it takes all free width and pushes rightBox and the menu
		// button to the right edge.
		addView(new View(context), new LayoutParams(0, 1, 1f));

		rightBox = new LinearLayout(context);
		rightBox.setGravity(Gravity.CENTER_VERTICAL);
		addView(rightBox, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

		menuButton = newButton(getResources().getDrawable(R.drawable.furet_navbar_menu));
		menuButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Activity a = getActivity();
				if (a != null) a.openOptionsMenu();
			}
		});
		addView(menuButton, buttonParams());
	}

	/**
	 * Walks through ContextWrappers, such as a themed wrapper, to the Activity. Returns null when
	 * there is none, and then the back and menu buttons do nothing.
	 */
	Activity getActivity() {
		Context c = getContext();
		while (c instanceof ContextWrapper) {
			if (c instanceof Activity) return (Activity) c;
			c = ((ContextWrapper) c).getBaseContext();
		}
		return null;
	}

	ImageButton newButton(Drawable d) {
		ImageButton b = new ImageButton(getContext());
		b.setImageDrawable(d);
		b.setBackgroundColor(Color.TRANSPARENT);
		b.setScaleType(ImageView.ScaleType.FIT_CENTER);
		int p = MeasureUtils.dipToPixel(8);
		b.setPadding(p, p, p, p);
		return b;
	}

	/**
	 * Returns a new object on each call, so changing one button's params never changes another's.
	 */
	LayoutParams buttonParams() {
		int size = MeasureUtils.dipToPixel(44);
		return new LayoutParams(size, size);
	}

	/**
	 * Shows the button tagged tag, made on the left (onLeft) or right side, first of its side when
	 * first. A button with that tag already there gets the new image and listener and is shown.
	 */
	public void addImageButton(Drawable d, View.OnClickListener listener, boolean onLeft, boolean first, String tag) {
		// The search covers the whole bar, so an existing tag is reused on whichever side it is
		// on. onLeft and first only apply when the button is made. The first view with the tag
		// must be an ImageButton, or the cast throws.
		ImageButton b = (ImageButton) getFirstButtonWithTag(tag);
		if (b == null) {
			b = newButton(d);
			b.setTag(tag);
			ViewGroup box = onLeft ? leftBox : rightBox;
			// Index 0 is the leftmost place in the box.
			box.addView(b, first ? 0 : box.getChildCount(), buttonParams());
		}
		b.setImageDrawable(d);
		b.setOnClickListener(listener);
		b.setVisibility(VISIBLE);
	}

	/** Adds a view on the right side; DEFAULT_SIZE for width or height means a bar button's size. */
	public void addViewOnTheRight(View v, int width, int height, int marginLeft, int marginRight, boolean first) {
		int size = MeasureUtils.dipToPixel(44);
		// DEFAULT_SIZE is negative like MATCH_PARENT (-1) and WRAP_CONTENT (-2) but differs from
		// both, so it cannot be mistaken for them.
		LayoutParams lp = new LayoutParams(width == DEFAULT_SIZE ? size : width, height == DEFAULT_SIZE ? size : height);
		lp.leftMargin = marginLeft;
		lp.rightMargin = marginRight;
		rightBox.addView(v, first ? 0 : rightBox.getChildCount(), lp);
	}

	/**
	 * Returns null when no view in the bar has the tag, and otherwise the first one found.
	 */
	public View getFirstButtonWithTag(String tag) {
		ArrayList<View> views = ViewUtils.getViewsByTag(this, tag);
		return views.isEmpty() ? null : views.get(0);
	}

	/** Shows or hides the views tagged tag; false when there is none. */
	public boolean showButtonWithTag(String tag, boolean show) {
		ArrayList<View> views = ViewUtils.getViewsByTag(this, tag);
		// Uses GONE rather than INVISIBLE, so hidden buttons give their width back to the bar.
		for (View v : views) v.setVisibility(show ? VISIBLE : GONE);
		return !views.isEmpty();
	}

	public void showBackButton() {
		backButton.setVisibility(VISIBLE);
	}

	public void hideBackButton() {
		backButton.setVisibility(GONE);
	}

	public void showMenuButton() {
		menuButton.setVisibility(VISIBLE);
	}

	public void hideMenuButton() {
		menuButton.setVisibility(GONE);
	}

	public void updateBackImage(Drawable d) {
		backButton.setImageDrawable(d);
	}

	public void setCustomBackgroundDrawable(Drawable d) {
		setBackground(d);
	}
}
