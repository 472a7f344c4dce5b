/*
 * Holds the display metrics and total RAM read by init, and derives dp/pixel conversions and
 * screen sizes from them. Before init, metrics is an empty DisplayMetrics. Density and densityDpi
 * then fall back to 1 and the default dpi, and the sizes are zero.
 */
package com.oblavan.furetutils;

import android.app.ActivityManager;
import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen and memory measures of the device, read once by init(Context).
 */
public class MeasureUtils {

	static DisplayMetrics metrics = new DisplayMetrics();
	static double totalRamGB = 0;

	public static void init(Context context) {
		metrics = context.getResources().getDisplayMetrics();
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		if (am != null) {
			ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
			am.getMemoryInfo(mi);
			// Bytes to gibibytes: 4294967296 bytes gives 4.0.
			totalRamGB = mi.totalMem / (1024.0 * 1024.0 * 1024.0);
		}
	}

	public static float density() {
		return metrics.density > 0 ? metrics.density : 1;
	}

	public static int densityDpi() {
		return metrics.densityDpi > 0 ? metrics.densityDpi : DisplayMetrics.DENSITY_DEFAULT;
	}

	public static int dipToPixel(float dip) {
		// Rounded to the nearest pixel: 10 dp at density 2.625 is 26.25, so 26.
		return Math.round(dip * density());
	}

	public static int pixelToDip(float px) {
		return Math.round(px / density());
	}

	public static int getDeviceWidth() {
		return metrics.widthPixels;
	}

	public static int getDeviceHeight() {
		return metrics.heightPixels;
	}

	public static float getDeviceMinSize() {
		return Math.min(metrics.widthPixels, metrics.heightPixels);
	}

	/** Ratio of the smaller side, in dp, to a 320 dp wide reference screen. */
	public static float getScreenWidthRatio320() {
		// For example, 1080 px at density 3 is 360 dp, which gives a ratio of 1.125.
		float minDp = getDeviceMinSize() / density();
		return minDp > 0 ? minDp / 320f : 1;
	}

	public static double getTotalRamGB() {
		return totalRamGB;
	}
}
