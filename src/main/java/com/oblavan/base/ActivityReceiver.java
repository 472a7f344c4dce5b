/*
 * Forwards every received broadcast to one ApplicationNotifiable, and provides static helpers that
 * announce app events on two channels at once. fireEvent sends the action as a broadcast from the
 * top activity and also posts a BusMessageEvent on the default EventBus, so both broadcast
 * receivers and bus subscribers hear it. If there is no top activity, nothing is sent on either
 * channel; only the log line is written. The string constants are the action names used by senders
 * and by the filters that receivers register.
 */
package com.oblavan.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.oblavan.furetutils.bus.BusMessageEvent;
import com.oblavan.utils.Debug;

import org.greenrobot.eventbus.EventBus;

public class ActivityReceiver extends BroadcastReceiver {


	/**
	 * Receives every intent that reaches this receiver; it is set only by the constructor.
	 */
	ApplicationNotifiable notifiable;
	
	public ActivityReceiver(ApplicationNotifiable notifiable) {
		super();
		this.notifiable = notifiable;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// The action is passed on its own so that handlers can compare it against the constants
		// without reading the intent first.
		notifiable.event(intent.getAction(), intent);
	}
	
	public static final String ANNOTATIONS_CHANGED_INTENT = "com.oblavan.base.ANNOTATIONS_CHANGED";
	public static final String MAP_SET_MAP_ANNOTATIONS_REGION_INTENT = "com.oblavan.base.MAP_SET_MAP_ANNOTATIONS_REGION_INTENT";
	public static final String MAP_TAB_SHOWN_INTENT = "com.oblavan.base.MAP_TAB_SHOWN_INTENT";
	public static final String MAP_TAB_HIDDEN_INTENT = "com.oblavan.base.MAP_TAB_HIDDEN_INTENT";
	public static final String MAP_RECENTER_INTENT = "com.oblavan.base.MAP_RECENTER_INTENT";
	public static final String SHOW_ENGINE_TABS_INTENT = "com.oblavan.base.SHOW_ENGINE_TABS_INTENT";
	public static final String ANSWER_OVER_INTENT = "com.oblavan.base.ANSWER_OVER_INTENT";
	public static final String RIDDLE_OVER_INTENT = "com.oblavan.base.RIDDLE_OVER_INTENT";
	public static final String ANSWER_RETRY_CONFIRM_INTENT = "com.oblavan.base.ANSWER_RETRY_CONFIRM_INTENT";
	public static final String ANSWER_RETRY_CANCEL_INTENT = "com.oblavan.base.ANSWER_RETRY_CANCEL_INTENT";
	public static final String FORCE_AUDIO_MODE_NORMAL = "com.oblavan.base.FORCE_AUDIO_MODE_NORMAL";
	public static final String PLAYED_CIRCUIT_CHANGED_INTENT = "com.oblavan.base.PLAYED_CIRCUIT_CHANGED";
	public static final String OFFLINEMAP_INDEXES_INTENT = "com.oblavan.base.OFFLINEMAP_INDEXES_INTENT";
	public static final String LIBRARY_CHANGED_INTENT = "com.oblavan.base.LIBRARY_CHANGED";
	public static final String SEARCH_CIRCUITS_REFRESH_WITH_DATA = "com.oblavan.base.SEARCH_CIRCUITS_REFRESH_WITH_DATA";
	public static final String OBJECTS_CHANGED_INTENT = "com.oblavan.base.OBJECT_CHANGED";
	public static final String GOLD_CHANGED_INTENT = "com.oblavan.base.GOLD_CHANGED";
	
	/**
	 * Carries no extras; the bus event gets 0 and an empty string as its parameters.
	 */
	public static void fireEvent(String event) {
		Debug.log("EVENTS","fireEvent "+event);
		Activity topactivity = Settings.getInstance().topActivity();
		// With no top activity the event is dropped on both channels, not only the broadcast.
		if (topactivity != null) {
			Intent intent = new Intent();
			intent.setAction(event);
			topactivity.sendBroadcast(intent);

			EventBus.getDefault().post(new BusMessageEvent(event, 0, ""));
		}
	}

	/**
	 * The int is sent twice: in the broadcast extras under "paramInt0", and as the bus event's int
	 * parameter.
	 */
	public static void fireEvent(String event,int param00) {
		Debug.log("EVENTS","fireEvent "+event+" "+param00);
		Activity topactivity = Settings.getInstance().topActivity();
		if (topactivity != null) {
			Intent intent = new Intent();
			Bundle b = new Bundle();
			b.putInt("paramInt0", param00);
			intent.putExtras(b);
			intent.setAction(event);
			topactivity.sendBroadcast(intent);

			EventBus.getDefault().post(new BusMessageEvent(event, param00, ""));
		}
	}
}
