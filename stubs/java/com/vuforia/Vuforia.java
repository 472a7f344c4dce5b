// Stand-in for Vuforia's global functions: rendering with alpha and hints.
package com.vuforia;

public class Vuforia {
	/** The GL surface needs no alpha channel. */
	public static boolean requiresAlpha() {
		return false;
	}

	/** Hints tune the tracker; there is nothing to tune here. */
	public static boolean setHint(long hint, int value) {
		return true;
	}
}
