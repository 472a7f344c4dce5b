// Stand-in for Google Maps' LatLngBounds: a latitude/longitude rectangle (no date-line wrapping).
package com.google.android.gms.maps.model;

public final class LatLngBounds {
	public final LatLng southwest;
	public final LatLng northeast;

	public LatLngBounds(LatLng southwest, LatLng northeast) {
		this.southwest = southwest;
		this.northeast = northeast;
	}

	public LatLngBounds including(LatLng point) {
		return new LatLngBounds(
				new LatLng(Math.min(southwest.latitude, point.latitude), Math.min(southwest.longitude, point.longitude)),
				new LatLng(Math.max(northeast.latitude, point.latitude), Math.max(northeast.longitude, point.longitude)));
	}

	public boolean contains(LatLng point) {
		return point.latitude >= southwest.latitude && point.latitude <= northeast.latitude
				&& point.longitude >= southwest.longitude && point.longitude <= northeast.longitude;
	}

	public LatLng getCenter() {
		return new LatLng((southwest.latitude + northeast.latitude) / 2, (southwest.longitude + northeast.longitude) / 2);
	}

	public static Builder builder() {
		return new Builder();
	}

	public static final class Builder {
		private LatLngBounds bounds;

		public Builder include(LatLng point) {
			bounds = bounds == null ? new LatLngBounds(point, point) : bounds.including(point);
			return this;
		}

		/** Throws IllegalStateException when no point was included. */
		public LatLngBounds build() {
			if (bounds == null) {
				throw new IllegalStateException("no included points");
			}
			return bounds;
		}
	}
}
