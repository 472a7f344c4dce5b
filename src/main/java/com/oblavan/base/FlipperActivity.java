package com.oblavan.base;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ViewFlipper;

import com.oblavan.furetutils.ExtendedActivity;
import com.oblavan.furetutils.components.NavBarView;

/**
 * An activity showing a stack of views in a ViewFlipper under a nav bar (the portal tabs).
 * Subclasses set flipper after setContentView, then push their first view; topLevel is the index
 * of the shown view (-1: none). The receiver they register in registerReceiver lives as long as
 * the activity.
 */
public class FlipperActivity extends ExtendedActivity implements ApplicationNotifiable {
	public ViewFlipper flipper;
	public int topLevel = -1;
	protected ActivityReceiver receiver;
	protected NavBarView navBar;
	View animationBitmapView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before the subclass's onCreate body continues, so the override cannot rely on
		// fields that body sets.
		registerReceiver();
	}

	@Override
	protected void onDestroy() {
		// Only a receiver set by registerReceiver is unregistered, and before super.onDestroy.
		if (receiver != null) unregisterReceiver(receiver);
		super.onDestroy();
	}

	/** Subclasses create receiver and register it for their actions. */
	protected void registerReceiver() {
	}

	@Override
	public void event(String action, Intent intent) {
	}

	public void initNavBar(NavBarView navBar) {
	}

	/** Adds the nav bar above the flipper the first time, then shows the buttons for the top view. */
	protected void updateNavBarButtons() {
		// Made lazily because subclasses set flipper only after setContentView.
		if (navBar == null) {
			if (flipper == null) return;
			navBar = FlipperStack.addNavBar(flipper);
			// Read before initNavBar, so initNavBar sees the current top.
			topLevel = FlipperStack.top(flipper);
			initNavBar(navBar);
		}
		if (canPop()) navBar.showBackButton();
		else navBar.hideBackButton();
	}

	protected void updateTopLevel() {
		topLevel = FlipperStack.top(flipper);
		// Clears the still image once its view is shown again.
		animationBitmapView = FlipperStack.clearAnimationBitmap(flipper, animationBitmapView);
		updateNavBarButtons();
	}

	public void push(View view, boolean animated) {
		FlipperStack.push(flipper, view, animated);
		updateTopLevel();
	}

	public boolean pop(boolean animated) {
		if (!canPop()) return false;
		// At the root this returns false and changes nothing.
		return backToIndex(topLevel - 1, animated);
	}

	public boolean back() {
		return pop(true);
	}

	public boolean root(boolean animated) {
		// Returns false when already at the root, because backTo needs an index below the top.
		return backToIndex(0, animated);
	}

	public boolean backToIndex(int index, boolean animated) {
		// topLevel and the nav bar are refreshed only when the stack changed.
		boolean done = FlipperStack.backTo(flipper, index, animated);
		if (done) updateTopLevel();
		return done;
	}

	public boolean canPop() {
		// False for an empty stack (-1) and for the root (0).
		return topLevel > 0;
	}

	/** The view will be shown as this still image while it animates out. */
	public void setAnimationBitmapBeforeAnimation(View view, Bitmap bitmap) {
		FlipperStack.setAnimationBitmap(view, bitmap);
		animationBitmapView = view;
	}
}
