// Stand-in for Firebase's FirebaseApp: one default app, always initialised.
package com.google.firebase;

public class FirebaseApp {
	private static final FirebaseApp DEFAULT = new FirebaseApp();

	public static FirebaseApp getInstance() {
		return DEFAULT;
	}
}
