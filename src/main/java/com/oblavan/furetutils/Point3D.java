package com.oblavan.furetutils;

/**
 * A point in three dimensions.
 */
public class Point3D {

	/**
	 * Also holds the unit-sphere vectors made by PointLocation.toPoint3D.
	 */
	public double x;
	public double y;
	public double z;

	public Point3D() {
	}
}
