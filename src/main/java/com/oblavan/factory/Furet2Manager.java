package com.oblavan.factory;

import android.app.Activity;

import com.oblavan.base.LocalLoginManager;
import com.verazane.baladenigm.ui.ConnexionActivity;

/**
 * Furet2 account actions: opens the sign-in screen.
 */
public class Furet2Manager {
	/**
	 * A single instance with no state. The constructor is private, so getInstance is the only way
	 * to reach it.
	 */
	private static final Furet2Manager INSTANCE = new Furet2Manager();

	private Furet2Manager() {}

	public static Furet2Manager getInstance() {
		return INSTANCE;
	}

	/**
	 * Opens the sign-in screen even when someone is already logged in.
	 */
	public void goSignIn(Activity activity) {
		ConnexionActivity.launchFrom(activity);
	}

	/**
	 * Opens the sign-in screen when nobody is logged in; returns true when it did.
	 */
	public boolean goSignInIfNeeded(Activity activity) {
		if (LocalLoginManager.getInstance().isLoggedIn()) return false;
		goSignIn(activity);
		return true;
	}
}
