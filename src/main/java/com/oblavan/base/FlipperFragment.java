package com.oblavan.base;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ViewFlipper;

import com.oblavan.furetutils.ExtendedFragment;
import com.oblavan.furetutils.components.NavBarView;

/**
 * A fragment showing a stack of views in a ViewFlipper under a nav bar. Subclasses set flipper in
 * onActivityCreated and call checkStartngView; topLevel is the index of the shown view (-1: none).
 */
public class FlipperFragment extends ExtendedFragment {
	public ViewFlipper flipper;
	public int topLevel = -1;
	protected NavBarView navBar;
	View animationBitmapView;

	/**
	 * Adds the nav bar above a newly set flipper, and takes the views already in it (from the
	 * layout) as the stack.
	 */
	protected void checkStartngView() {
		// When the flipper's parent changes, the old nav bar stays in the old parent, so a new one
		// is added. flipper must already be set.
		if (navBar == null || navBar.getParent() != flipper.getParent()) {
			navBar = FlipperStack.addNavBar(flipper);
			initNavBar(navBar);
		}
		// The stack starts at the flipper's displayed child, which may be any view from the
		// layout.
		updateTopLevel();
	}

	public void initNavBar(NavBarView navBar) {
	}

	/**
	 * The back button shows as soon as there is a view to go back to; whether it shows at the
	 * root is left to the subclasses (e.g. a map closes with it).
	 */
	protected void updateNavBarButtons(NavBarView navBar) {
		// Never hides the button here; hiding it is left to subclasses.
		if (canPop()) navBar.showBackButton();
	}

	/**
	 * Called after every change of the stack.
	 */
	protected void updateTopLevel() {
		topLevel = FlipperStack.top(flipper);
		animationBitmapView = FlipperStack.clearAnimationBitmap(flipper, animationBitmapView);
		// Skipped before the nav bar exists or while the stack is empty.
		if (navBar != null && topLevel >= 0) updateNavBarButtons(navBar);
	}

	public void push(View view, boolean animated) {
		FlipperStack.push(flipper, view, animated);
		updateTopLevel();
	}

	public boolean pop(boolean animated) {
		if (!canPop()) return false;
		return backToIndex(topLevel - 1, animated);
	}

	public boolean root(boolean animated) {
		return backToIndex(0, animated);
	}

	public boolean backToIndex(int index, boolean animated) {
		boolean done = FlipperStack.backTo(flipper, index, animated);
		if (done) updateTopLevel();
		return done;
	}

	public boolean canPop() {
		return topLevel > 0;
	}

	/** False while a transition is running. */
	public boolean isStable() {
		return FlipperStack.isStable(flipper);
	}

	public void removeViewInstanceOf(Class<?> c) {
		FlipperStack.removeInstancesOf(flipper, c);
		// Can change the shown view, without animation.
		updateTopLevel();
	}

	/** Returns true when the back key was used. */
	public boolean backPressed() {
		// False at the root, which leaves the key to the caller.
		return pop(true);
	}

	public boolean menuPressed() {
		// No menu handling unless a subclass overrides it.
		return false;
	}

	/** The view will be shown as this still image while it animates out. */
	public void setAnimationBitmapBeforeAnimation(View view, Bitmap bitmap) {
		FlipperStack.setAnimationBitmap(view, bitmap);
		animationBitmapView = view;
	}
}
