package com.oblavan.host;

import android.app.Activity;
import android.app.TabActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/** Replaces Robolectric's TabActivity shadow: getTabHost returns the layout's TabHost, and the current activity is the current tab's, as on a device. */
@Implements(TabActivity.class)
public class RealTabActivity extends org.robolectric.shadows.ShadowActivityGroup {
	@RealObject TabActivity real;

	@Override
	@Implementation
	protected Activity getCurrentActivity() {
		// Goes through LocalActivityManager, which ShadowLAM shadows, so the current tab's
		// activity is returned.
		return real.getLocalActivityManager().getCurrentActivity();
	}
}
