package com.oblavan.furetutils.libinterface;

import android.content.Context;

/**
 * What the library needs from the application that embeds it.
 */
public interface LibInterface {

	/**
	 * Used where a context must outlive any screen, as for the preferences that hold the device
	 * id.
	 */
	Context getApplicationContext();
}
