package com.oblavan.base.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.oblavan.base.Settings;

/**
 * Remembers the MD5 of each file downloaded for a circuit (preferences "FilesMD5", key
 * "<circuitId>/<file>"), so that an update only fetches the files whose MD5 changed.
 */
public class FilesMD5Manager {
	private static FilesMD5Manager instance;

	public static synchronized FilesMD5Manager getInstance() {
		if (instance == null)
			instance = new FilesMD5Manager();
		return instance;
	}

	private SharedPreferences prefs() {
		return Settings.getInstance().applicationContext.getSharedPreferences("FilesMD5", Context.MODE_PRIVATE);
	}

	/** Forgets every file of a deleted circuit. */
	public void clearCircuitId(int circuitId) {
		SharedPreferences p = prefs();
		SharedPreferences.Editor edit = p.edit();
		for (String key : p.getAll().keySet()) {
			if (key.startsWith(circuitId + "/"))
				edit.remove(key);
		}
		// apply() writes in the background, so a read straight after this may still see the old
		// keys.
		edit.apply();
	}
}
