package com.oblavan.base.components;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import com.oblavan.base.EngineFlipperFragment;
import com.oblavan.base.JDPActivity;
import com.oblavan.base.Settings;

/**
 * Shows a game view (e.g. the page of a side menu option) in its own screen, at the root of an
 * engine flipper with a nav bar; back goes down the flipper, then leaves.
 */
public class ShowEngineFlipperViewAcitivity extends JDPActivity {

	/**
	 * Static because a View cannot travel in an Intent. The next ViewFragment takes it. A second
	 * showView before that fragment starts replaces the first view.
	 */
	static View pendingView;

	public static void showView(View view, Activity activity) {
		pendingView = view;
		activity.startActivity(new Intent(activity, ShowEngineFlipperViewAcitivity.class));
	}

	/** The flipper fragment of this screen; its first view is the one handed to showView. */
	public static class ViewFragment extends EngineFlipperFragment {
		@Override
		public boolean canShowNavBarOptions() {
			return false;
		}

		@Override
		public boolean canShowNavBarRiddlesList() {
			return false;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			return inflater.inflate(Settings.getLayoutId("jdp_flipperfragment"), container, false);
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			flipper = (ViewFlipper) getView().findViewById(Settings.getResourceId("jdp_fragmentviewflipper"));
			checkStartngView();
			// Taken once and cleared, so a fragment created later does not push the same view
			// again.
			View view = pendingView;
			pendingView = null;
			if (view != null) {
				// A view can have only one parent; adding it while it still has one throws
				// IllegalStateException.
				if (view.getParent() != null) ((ViewGroup) view.getParent()).removeView(view);
				push(view, false);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fragment = new ViewFragment();
		addFragment(android.R.id.content, fragment, "");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The key is always consumed. The screen closes only when the fragment does not use
			// the back press.
			if (!fragment.backPressed()) finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
