package com.oblavan.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

/**
 * A full-screen flipper whose first view is built by a ViewCreator once the activity exists;
 * views opened from it are pushed on it. Back pops, and closes it at the first view.
 */
public class GenericFlipperActivity extends FlipperActivity {

	public interface ViewCreator {
		View createView(Activity activity);
	}

	// handed from show() to the activity it starts
	static ViewCreator pendingCreator;
	ViewCreator creator;

	public static void show(Activity from, ViewCreator creator) {
		start(from, GenericFlipperActivity.class, creator);
	}

	protected static void start(Activity from, Class<?> activityClass, ViewCreator creator) {
		pendingCreator = creator;
		from.startActivity(new Intent(from, activityClass));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// vertical, so the nav bar added above the flipper takes its own room
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		flipper = new ViewFlipper(this);
		root.addView(flipper, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
		setContentView(root);
		// after a configuration change, the creator kept by the activity it replaces
		creator = (ViewCreator) getLastNonConfigurationInstance();
		if (creator == null) {
			creator = pendingCreator;
			pendingCreator = null;
		}
		// the creator may start an activity instead of giving a view
		View view = (creator == null) ? null : creator.createView(this);
		if (view == null) {
			finish();
			return;
		}
		push(view, false);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		return creator;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!pop(true))
				finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
