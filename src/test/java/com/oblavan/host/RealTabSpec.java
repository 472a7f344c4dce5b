/*
 * Shadows TabHost.TabSpec without overriding any method, leaving its framework code in effect.
 */
package com.oblavan.host;
import android.widget.TabHost;
import org.robolectric.annotation.Implements;
@Implements(TabHost.TabSpec.class)
public class RealTabSpec {}
