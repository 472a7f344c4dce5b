package com.oblavan.utils;

import android.util.Log;

import com.oblavan.def.BuildConfig;

/**
 * Logging for the app: log and error always go to the system log, logDebugOnly only in debug builds.
 */
public class Debug {

	public static boolean isDebugBuild() {
		return BuildConfig.DEBUG;
	}

	public static void log(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void error(String tag, String msg) {
		Log.e(tag, msg);
	}

	/**
	 * BuildConfig.DEBUG is a compile-time constant, so release builds skip these logs.
	 */
	public static void logDebugOnly(String tag, String msg) {
		if (isDebugBuild()) Log.d(tag, msg);
	}
}
