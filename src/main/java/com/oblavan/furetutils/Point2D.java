package com.oblavan.furetutils;

/**
 * A point or a size in two dimensions.
 */
public class Point2D {

	/**
	 * Holds sizes as well as positions, so x may be a width.
	 */
	public double x;
	public double y;

	public Point2D() {
	}

	public Point2D(double x, double y) {
		this.x = x;
		this.y = y;
	}
}
