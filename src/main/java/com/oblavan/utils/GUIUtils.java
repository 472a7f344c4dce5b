package com.oblavan.utils;

import android.app.Activity;

import com.oblavan.base.Settings;
import com.oblavan.furetutils.components.ImageAndMiddleLegendView;

/**
 * Small shared pieces of user interface.
 */
public class GUIUtils {

	/**
	 * A heart with the number of remaining lives written in its middle.
	 */
	public static ImageAndMiddleLegendView getRemaingLivesView(Activity activity) {
		// Only the heart background is set here; the number of lives is left for the caller to
		// write in the middle.
		ImageAndMiddleLegendView v = new ImageAndMiddleLegendView(activity);
		v.setBackgroundResource(Settings.getDrawableId("jdp_remaininglives"));
		return v;
	}

	/**
	 * The activity of a tab may not be started yet, then there is nothing to refresh.
	 */
	public static void refreshActionBarMenu(Activity activity) {
		if (activity != null)
			activity.invalidateOptionsMenu();
	}
}
