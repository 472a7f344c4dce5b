package com.oblavan.base;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.oblavan.base.push.PushManager;
import com.oblavan.utils.Debug;

/**
 * The application of every flavour: hands itself to AppManager at start, tells PushManager each
 * time the app comes back to the foreground, and lets AppManager save on termination.
 */
public class BaseApplication extends Application {

	/**
	 * Started activities minus stopped ones; 0 means none is visible.
	 */
	int startedActivities = 0;

	@Override
	public void onCreate() {
		super.onCreate();
		// AppManager is set up before any activity is started or counted.
		AppManager.getInstance().onCreate(this);
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			@Override
			public void onActivityStarted(Activity activity) {
				// First visible activity after none: the app enters the foreground.
				if (startedActivities++ == 0) PushManager.getInstance().appEntersForeground();
			}

			@Override
			public void onActivityStopped(Activity activity) {
				// When one activity opens another, the new one starts before the old one stops, so
				// the count does not reach 0 in between.
				startedActivities--;
			}

			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
			@Override
			public void onActivityResumed(Activity activity) {}
			@Override
			public void onActivityPaused(Activity activity) {}
			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
			@Override
			public void onActivityDestroyed(Activity activity) {}
		});
	}

	@Override
	public void onTerminate() {
		// Android calls onTerminate only in emulated processes, not on devices.
		AppManager.getInstance().onTerminate();
		super.onTerminate();
	}

	/**
	 * Logs and returns the bytes of Java heap in use.
	 */
	public static long getMemory() {
		Runtime rt = Runtime.getRuntime();
		// Heap in use now, not the maximum. Both values are logged in KiB.
		long used = rt.totalMemory() - rt.freeMemory();
		Debug.log("MEMORY", "used=" + used / 1024 + "k max=" + rt.maxMemory() / 1024 + "k");
		return used;
	}
}
