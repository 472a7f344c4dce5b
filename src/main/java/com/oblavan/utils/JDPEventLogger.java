package com.oblavan.utils;

import android.util.Log;

import org.acra.ACRA;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;

/**
 * A journal of the last user and game events, logged and attached to crash reports (ACRA custom
 * data "events") so that a report tells what led to the crash.
 */
public class JDPEventLogger {

	static final JDPEventLogger INSTANCE = new JDPEventLogger();
	static final int MAX_EVENTS = 50;

	final LinkedList<String> events = new LinkedList<String>();
	final SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss", Locale.US);

	public static JDPEventLogger getInstance() {
		return INSTANCE;
	}

	/**
	 * Synchronized because the list and the SimpleDateFormat, which is not thread-safe, are shared
	 * by every caller.
	 */
	public synchronized void addEvent(String event) {
		Log.d("JDP_EVENT", event);
		events.add(format.format(new Date()) + " " + event);
		// The 51st event drops the oldest, so the journal always holds the last 50.
		if (events.size() > MAX_EVENTS) events.removeFirst();
		// The whole journal is rebuilt on each event, since putCustomData replaces the value kept
		// under "events".
		StringBuilder sb = new StringBuilder();
		for (String e : events) sb.append(e).append('\n');
		try {
			ACRA.getErrorReporter().putCustomData("events", sb.toString());
		} catch (IllegalStateException e) {
			// crash reporting not started yet: the journal goes out with the next event
		}
	}
}
