/*
 * Hands the library the application context that Settings holds, so the library needs no context
 * of its own.
 */
package com.oblavan.base.libinterface;

import android.content.Context;

import com.oblavan.base.Settings;
import com.oblavan.furetutils.libinterface.LibInterface;

/**
 * The application's side of the furetutils library.
 */
public class FuretutilsLibInterface implements LibInterface {

	@Override
	public Context getApplicationContext() {
		return Settings.getInstance().applicationContext;
	}
}
