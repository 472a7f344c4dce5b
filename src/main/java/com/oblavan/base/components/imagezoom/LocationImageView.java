package com.oblavan.base.components.imagezoom;

import android.content.Context;
import android.widget.ImageView;

import com.oblavan.furetutils.PointLocation;

/**
 * A marker image that remembers the place it stands for.
 */
public class LocationImageView extends ImageView {
	/**
	 * The place the marker stands for; it is read again every time the picture moves.
	 */
	public PointLocation location;

	public LocationImageView(Context context, PointLocation location) {
		super(context);
		this.location = location;
		// Keeps the marker's proportions inside its square.
		setScaleType(ScaleType.FIT_CENTER);
	}
}
