package com.oblavan.host;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.Window;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.LinkedHashMap;
import java.util.Map;

/** Runs the tab activities of an ActivityGroup as plain Robolectric activities (not made visible: their decor goes into the tab). */
@Implements(LocalActivityManager.class)
public class ShadowLAM {
	/**
	 * One activity per tab id, reused when the tab is shown again; insertion order is kept.
	 */
	final Map<String, Activity> activities = new LinkedHashMap<>();
	String current;

	@Implementation
	protected Window startActivity(String id, Intent intent) throws Exception {
		Activity a = activities.get(id);
		if (a == null) {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(c, intent);
			a = controller.get();
			// Like an embedded activity: no title bar of its own, known to the group while it starts.
			a.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			// Stored before create so getActivity finds it while it starts.
			activities.put(id, a);
			controller.create().start().postCreate(null);
			// Set before resume so getCurrentActivity returns it while it resumes.
			current = id;
			controller.resume();
		}
		current = id;
		return a.getWindow();
	}

	@Implementation
	protected Activity getCurrentActivity() { return current == null ? null : activities.get(current); }
	@Implementation
	protected String getCurrentId() { return current; }
	@Implementation
	protected Activity getActivity(String id) { return activities.get(id); }
	/**
	 * The group's lifecycle calls do nothing: tab activities move only through their own
	 * controllers here.
	 */
	@Implementation
	protected void dispatchResume() {}
	@Implementation
	protected void dispatchPause(boolean finishing) {}
	@Implementation
	protected void dispatchStop() {}
	@Implementation
	protected void dispatchDestroy(boolean finishing) {}
	@Implementation
	protected void dispatchCreate(android.os.Bundle state) {}
}
