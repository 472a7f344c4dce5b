package com.oblavan.furetutils.openudid;

import android.content.Context;
import android.content.SharedPreferences;

import com.oblavan.furetutils.libinterface.LibManager;

import java.util.UUID;

/**
 * A device id for the servers: a random id made on first use and kept in the preferences.
 */
public class SimpleUDIDManager {

	static final SimpleUDIDManager INSTANCE = new SimpleUDIDManager();
	static final String PREFS = "openudid";
	static final String KEY = "openudid";

	String udid;

	public static SimpleUDIDManager getInstance() {
		return INSTANCE;
	}

	/**
	 * Synchronized so that two first calls cannot make two different ids.
	 */
	public synchronized String getOpenUDID() {
		if (udid == null) {
			// LibManager.init must have been called before this.
			Context c = LibManager.getInstance().getLibInterface().getApplicationContext();
			SharedPreferences prefs = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
			udid = prefs.getString(KEY, null);
			if (udid == null) {
				// The id is 32 hex characters: a random UUID without its dashes.
				udid = UUID.randomUUID().toString().replace("-", "");
				prefs.edit().putString(KEY, udid).apply();
			}
		}
		return udid;
	}
}
