// Stand-in for Google Maps' CameraUpdate: a move to a point and zoom, or to fit bounds in the map view.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
	private final LatLng target;
	private final float zoom;
	private final LatLngBounds bounds;
	private final int padding;

	CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
		this.target = target;
		this.zoom = zoom;
		this.bounds = bounds;
		this.padding = padding;
	}

	/**
	 * Bounds are fitted in a width x height view (256 px tiles, Mercator latitudes); with no room
	 * left once padded, the zoom is kept.
	 */
	CameraPosition apply(CameraPosition current, int width, int height) {
		if (bounds == null) {
			return new CameraPosition(target, zoom);
		}
		float fitZoom = current.zoom;
		int w = width - 2 * padding;
		int h = height - 2 * padding;
		// Unlike the real map, which throws on a bounds update before layout, this stub keeps the
		// zoom.
		if (w > 0 && h > 0) {
			double lngSpan = Math.max(bounds.northeast.longitude - bounds.southwest.longitude, 1e-9);
			double ySpan = Math.max(mercatorY(bounds.northeast.latitude) - mercatorY(bounds.southwest.latitude), 1e-9);
			double z = Math.min(log2(w * 360.0 / (256 * lngSpan)), log2(h * 2 * Math.PI / (256 * ySpan)));
			fitZoom = (float) Math.max(2, Math.min(21, z));
		}
		return new CameraPosition(bounds.getCenter(), fitZoom);
	}

	private static double mercatorY(double latitude) {
		return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2));
	}

	private static double log2(double v) {
		return Math.log(v) / Math.log(2);
	}
}
