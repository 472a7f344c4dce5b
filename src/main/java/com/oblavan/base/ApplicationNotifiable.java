package com.oblavan.base;

import android.content.Intent;

/**
 * Receives the broadcasts an ActivityReceiver forwards: the action name and the whole intent.
 */
public interface ApplicationNotifiable {
	/**
	 * FlipperActivity implements this as a no-op that subclasses override.
	 */
	void event(String action, Intent intent);
}
