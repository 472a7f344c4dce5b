package com.oblavan.base.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * The page of the map view flipper that holds the map fragment and its buttons (layout jdp_mapv2,
 * id jdp_mapv2container); the search map reads it as a RelativeLayout.
 */
public class MapContainer extends RelativeLayout {
	/**
	 * Both constructors only pass on; the one with attrs is the one layout inflation calls.
	 */
	public MapContainer(Context context) {
		super(context);
	}

	public MapContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
