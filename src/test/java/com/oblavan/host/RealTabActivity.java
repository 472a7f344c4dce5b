package com.oblavan.host;
import android.app.TabActivity;
import org.robolectric.annotation.Implements;
/** Replaces Robolectric's TabActivity shadow: getTabHost returns the layout's TabHost. */
@Implements(TabActivity.class)
public class RealTabActivity extends org.robolectric.shadows.ShadowActivityGroup {}
