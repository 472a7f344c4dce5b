package com.oblavan.furetutils;

/**
 * Short form of MeasureUtils.dipToPixel, for layout code.
 */
public class M {

	/**
	 * Before MeasureUtils.init the density counts as 1, so d(10) is 10.
	 */
	public static int d(int dip) {
		return MeasureUtils.dipToPixel(dip);
	}
}
