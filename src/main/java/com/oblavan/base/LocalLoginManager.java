package com.oblavan.base;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The Furet2 account the user signed in with: id and password kept in the "login" preferences, so
 * WebSerivceManager.loginRenew can log in again.
 */
public class LocalLoginManager {
	private static final LocalLoginManager INSTANCE = new LocalLoginManager();

	SharedPreferences prefs;

	private LocalLoginManager() {}

	public static LocalLoginManager getInstance() {
		return INSTANCE;
	}

	/**
	 * Must run before any other call; until then prefs is null.
	 */
	public void init(Context context) {
		prefs = context.getSharedPreferences("login", Context.MODE_PRIVATE);
	}

	public boolean isLoggedIn() {
		// Only a stored id counts; the password is not checked.
		return getId() != null;
	}

	public String getId() {
		return prefs.getString("id", null);
	}

	public String getPwd() {
		return prefs.getString("pwd", null);
	}

	public void loggedOut() {
		// Removes both id and password at once, before returning.
		prefs.edit().clear().commit();
	}
}
