package com.oblavan.base.components;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.oblavan.base.Settings;
import com.oblavan.furetutils.ExtendedActivity;
import com.oblavan.furetutils.MeasureUtils;

/**
 * Shows one view alone on screen (a tutorial gallery, a web video in full screen). The view is
 * handed over in memory; leaving tells callMe, if any.
 */
public class ShowViewActivity extends ExtendedActivity {

	public interface ActivityExitCallMe {
		void activityExit(Activity activity);
	}

	/**
	 * Static because neither a View nor a callback can travel in an Intent. The view and callback
	 * are cleared in onCreate. The two flags are not cleared and keep the values of the last
	 * showView.
	 */
	static View pendingView;
	static ActivityExitCallMe pendingCallMe;
	static boolean pendingFullscreen;
	static boolean pendingCloseButton;

	FrameLayout root;
	View view;
	ActivityExitCallMe callMe;

	public static void showView(View view, Activity activity) {
		// Defaults: not full screen, no callback, with a close button.
		showView(view, activity, false, null, true);
	}

	public static void showView(View view, Activity activity, boolean fullscreen, ActivityExitCallMe callMe, boolean closeButton) {
		pendingView = view;
		pendingCallMe = callMe;
		pendingFullscreen = fullscreen;
		pendingCloseButton = closeButton;
		activity.startActivity(new Intent(activity, ShowViewActivity.class));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		view = pendingView;
		callMe = pendingCallMe;
		pendingView = null;
		pendingCallMe = null;
		// No view when the activity is started without showView or recreated after the statics
		// were taken; the screen then closes at once.
		if (view == null) {
			finish();
			return;
		}
		// Must come before setContentView; Android refuses window features once content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (pendingFullscreen) getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		root = new FrameLayout(this);
		root.setBackgroundColor(Color.BLACK);
		// A view can have only one parent, so it leaves its previous one first.
		if (view.getParent() != null) ((ViewGroup) view.getParent()).removeView(view);
		root.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		if (pendingCloseButton) {
			ImageButton close = new ImageButton(this);
			close.setImageDrawable(Settings.getDrawable("jdp_panoramaexit"));
			close.setBackgroundColor(Color.TRANSPARENT);
			close.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					exit();
				}
			});
			// A 48 dp button in the top-right corner. It is added after the view, so it is drawn
			// over it.
			int size = MeasureUtils.dipToPixel(48);
			root.addView(close, new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.RIGHT));
		}
		setContentView(root);
	}

	@Override
	public void onBackPressed() {
		exit();
	}

	protected void exit() {
		// The callback is told on every exit, before finishing. finish is skipped when the screen
		// is already finishing.
		if (callMe != null) callMe.activityExit(this);
		if (!isFinishing()) finish();
	}

	@Override
	protected void onDestroy() {
		// Frees the view so that its owner can show it again elsewhere.
		if (root != null) root.removeView(view);
		super.onDestroy();
	}
}
