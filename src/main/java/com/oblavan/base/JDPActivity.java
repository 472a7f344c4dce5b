package com.oblavan.base;

import android.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.oblavan.base.data.RiddleAnswer;
import com.oblavan.base.system.PermissionsManager;
import com.oblavan.furetutils.ExtendedActivity;
import com.oblavan.furetutils.components.NavBarView;

/**
 * Base of the game's screens: the engine tabs (which hold an EngineFlipperFragment in fragment),
 * the splash and the answer screens. A screen that overrides initNavBar gets a nav bar above its
 * layout.
 */
public class JDPActivity extends ExtendedActivity {
	/**
	 * Permission results reach it through onRequestPermissionsResult.
	 */
	public PermissionsManager permissionsManager = new PermissionsManager(this);
	public EngineFlipperFragment fragment;

	public EngineFlipperFragment getEngineFlipperFragment() {
		return fragment;
	}

	public void addFragment(int containerId, Fragment f, String tag) {
		// commit runs later, so the fragment is not attached when this returns.
		getFragmentManager().beginTransaction().add(containerId, f, tag).commit();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		permissionsManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void setContentView(int layoutResID) {
		// Only the layout-id form is wrapped. setContentView(View) gets no nav bar.
		if (!hasNavBar()) {
			super.setContentView(layoutResID);
			return;
		}
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		NavBarView navBar = new NavBarView(this);
		root.addView(navBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// Inflated against root without attaching, so its XML layout attributes resolve; the
		// params below then replace its own.
		View content = getLayoutInflater().inflate(layoutResID, root, false);
		root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
		super.setContentView(root);
		// Called after the content is set, so the nav bar already has its parent.
		initNavBar(navBar);
	}

	/** True for the screens whose class overrides initNavBar. */
	boolean hasNavBar() {
		try {
			// getMethod finds the public method wherever it is declared; the class differs from
			// JDPActivity only where a subclass overrides it.
			return getClass().getMethod("initNavBar", NavBarView.class).getDeclaringClass() != JDPActivity.class;
		} catch (NoSuchMethodException e) {
			return false;
		}
	}

	public void initNavBar(NavBarView navBar) {
	}

	/**
	 * Shows the help button while the current answer has a help object; a tap buys it if it has a
	 * price, then shows it.
	 */
	public void updateNavbarAnswerHelpButton(NavBarView navBar) {
		final RiddleAnswer answer = PlayingManager.getInstance().currentAnswer;
		if (answer != null && answer.controller.canDisplayHelpButon()) {
			// The "answerhelp" tag lets a later call hide this button.
			navBar.addImageButton(Settings.getDrawable("jdp_navbaranswerhelp"), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					answer.controller.launchAndBuyHelp(JDPActivity.this);
				}
			}, false, true, "answerhelp");
		} else {
			// Hides the button added earlier under that tag.
			navBar.showButtonWithTag("answerhelp", false);
		}
	}
}
