package com.oblavan.furetutils;

import android.app.Activity;

/**
 * Base activity of the library, and the contract of screens the user can leave on purpose.
 */
public class ExtendedActivity extends Activity {

	/** A screen that the user leaves by choice (back key, quit button), as opposed to closing. */
	public interface JDPUserActions {
		/**
		 * Only exits the user chose reach this.
		 */
		void userActionExit();
	}
}
