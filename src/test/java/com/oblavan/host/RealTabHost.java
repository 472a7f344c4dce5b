package com.oblavan.host;
import android.widget.TabHost;
import org.robolectric.annotation.Implements;
/** Replaces Robolectric's fake TabHost shadow: the real TabHost code runs. */
@Implements(TabHost.class)
public class RealTabHost extends org.robolectric.shadows.ShadowViewGroup {}
