package com.oblavan.furetutils;

/**
 * A latitude and longitude in degrees.
 */
public class PointLocation {

	public double latitude;
	public double longitude;

	public PointLocation(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	/** The point on the unit sphere: z towards the north pole, x towards longitude 0. */
	public Point3D toPoint3D() {
		double lat = Math.toRadians(latitude);
		double lon = Math.toRadians(longitude);
		Point3D p = new Point3D();
		// The length is always 1 up to rounding. Latitude 0 and longitude 90 give about (0, 1, 0).
		p.x = Math.cos(lat) * Math.cos(lon);
		p.y = Math.cos(lat) * Math.sin(lon);
		p.z = Math.sin(lat);
		return p;
	}
}
