package com.oblavan.furetutils;

import android.os.Build;

/**
 * Device facts.
 */
public class FuretMisc {

	/** True when the preferred ABI of the device is an ARM one. */
	public static boolean isCpuArm() {
		String[] abis = Build.SUPPORTED_ABIS;
		// Matches both "armeabi-v7a" and "arm64-v8a". A device listing x86 first gives false.
		return abis != null && abis.length > 0 && abis[0] != null && abis[0].startsWith("arm");
	}
}
