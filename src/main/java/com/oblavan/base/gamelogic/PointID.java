package com.oblavan.base.gamelogic;

/**
 * A tapped point (x, y in 0..1 of the image) and the index of the zone it fell in.
 */
public class PointID {
	public int id;
	public double x;
	public double y;

	/**
	 * No range check is made: x and y are stored as given.
	 */
	public PointID(int id, double x, double y) {
		this.id = id;
		this.x = x;
		this.y = y;
	}
}
