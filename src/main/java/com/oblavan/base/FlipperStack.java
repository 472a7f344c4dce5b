package com.oblavan.base;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ViewFlipper;

import com.oblavan.furetutils.components.NavBarView;

/**
 * The view stack that FlipperActivity and FlipperFragment keep in a ViewFlipper: the shown view is
 * the top; going back shows a lower view and removes every view above it.
 */
final class FlipperStack {
	/**
	 * Milliseconds, shared by every slide.
	 */
	static final long DURATION = 300;

	/** Index of the shown view, -1 when the flipper is empty. */
	static int top(ViewFlipper flipper) {
		if (flipper == null || flipper.getChildCount() == 0) return -1;
		return flipper.getDisplayedChild();
	}

	static void push(ViewFlipper flipper, View view, boolean animated) {
		// Anything above the shown view is dropped, so the new view always goes directly above it.
		removeAbove(flipper, top(flipper));
		setAnimations(flipper, animated, true);
		// A page on the stack takes the taps on it; the lists' row handlers act only when their
		// page is clickable (GamesView.onChildClick, F3GamesView.onItemClick).
		view.setClickable(true);
		flipper.addView(view);
		// Shows the new last child with the animations just set.
		flipper.setDisplayedChild(flipper.getChildCount() - 1);
	}

	/** Shows the view at index, which must be below the top, and drops the views above it. */
	static boolean backTo(ViewFlipper flipper, int index, boolean animated) {
		// index must lie in [0, top). An empty flipper gives top -1, so this always fails and
		// nothing changes.
		if (index < 0 || index >= top(flipper)) return false;
		setAnimations(flipper, animated, false);
		// The view is shown before the ones above are removed: a ViewFlipper losing its shown
		// child would jump to its first one.
		flipper.setDisplayedChild(index);
		removeAbove(flipper, index);
		return true;
	}

	/** Removes the views of the class; when the shown one goes, the highest remaining one is shown. */
	static void removeInstancesOf(ViewFlipper flipper, Class<?> c) {
		View shown = flipper.getCurrentView();
		// Goes from the end, so a removal does not shift the indices still to visit.
		for (int i = flipper.getChildCount() - 1; i >= 0; i--) {
			if (c.isInstance(flipper.getChildAt(i))) flipper.removeViewAt(i);
		}
		int count = flipper.getChildCount();
		if (count > 0) {
			// -1 when the previously shown view was among those removed.
			int index = flipper.indexOfChild(shown);
			setAnimations(flipper, false, false);
			flipper.setDisplayedChild(index >= 0 ? index : count - 1);
		}
	}

	static void removeAbove(ViewFlipper flipper, int index) {
		int count = flipper.getChildCount();
		// For example, count 5 and index 1 remove the 3 views at 2..4; index -1 removes them all.
		if (count > index + 1) flipper.removeViews(index + 1, count - index - 1);
	}

	static void setAnimations(ViewFlipper flipper, boolean animated, boolean forward) {
		if (!animated) {
			flipper.setInAnimation(null);
			flipper.setOutAnimation(null);
			return;
		}
		// Forward: the new view slides in from the right and the old one out to the left; back is
		// the mirror.
		flipper.setInAnimation(slide(forward ? 1 : -1, 0));
		flipper.setOutAnimation(slide(0, forward ? -1 : 1));
	}

	static Animation slide(float fromX, float toX) {
		// X is measured in widths of the parent; Y stays fixed.
		Animation a = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, fromX, Animation.RELATIVE_TO_PARENT, toX,
				Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0);
		a.setDuration(DURATION);
		return a;
	}

	/** False while the last transition is running. */
	static boolean isStable(ViewFlipper flipper) {
		Animation a = flipper.getInAnimation();
		// No in-animation, or one not yet started, counts as stable.
		return a == null || !a.hasStarted() || a.hasEnded();
	}

	/** Puts a nav bar just above the flipper, in the flipper's parent. */
	static NavBarView addNavBar(ViewFlipper flipper) {
		NavBarView navBar = new NavBarView(flipper.getContext());
		ViewGroup parent = (ViewGroup) flipper.getParent();
		// Inserted at the flipper's index, so it comes just before the flipper. The parent must be
		// a ViewGroup.
		parent.addView(navBar, parent.indexOfChild(flipper),
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		return navBar;
	}

	/** Covers a view with a still image of it, for views (maps) that cannot be animated live. */
	static void setAnimationBitmap(View view, Bitmap bitmap) {
		// View.setForeground requires API 23.
		view.setForeground(new BitmapDrawable(view.getResources(), bitmap));
	}

	/** Removes that image once the view is shown again; returns the view still covered, if any. */
	static View clearAnimationBitmap(ViewFlipper flipper, View covered) {
		// Cleared only when the covered view is the one shown.
		if (covered != null && covered == flipper.getCurrentView()) {
			covered.setForeground(null);
			return null;
		}
		return covered;
	}
}
