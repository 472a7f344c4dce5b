/*
 * Singleton that keeps the Firebase push token in private SharedPreferences and reports it over
 * HTTP to a push backend until the backend answers "OK". It also subscribes the device to base
 * topics, schedules local notifications through AlarmManager and builds the notifications that the
 * receiver and messaging service post. init must run first, because it stores the Context that the
 * preferences, channel and notification code read. After that, a TickTack timer keeps calling
 * tick, which re-fetches the token while the backend flag is still unset.
 */
package com.oblavan.base.push;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import com.oblavan.base.AppManager;
import com.oblavan.base.EngineActivity;
import com.oblavan.base.ParamsManager;
import com.oblavan.base.PlayingManager;
import com.oblavan.base.PortalActivity;
import com.oblavan.base.Settings;
import com.oblavan.base.network.CircuitDownloader;
import com.oblavan.furetutils.TickTack;
import com.oblavan.furetutils.openudid.SimpleUDIDManager;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;

public class PushManager implements TickTack.TickTackListener {

	public static final String EXTRA_MESSAGE = "message";
	private static final String PROPERTY_APP_VERSION = "appVersion";
	public static final String PROPERTY_REG_ID = "registration_id";
	/**
	 * Stored as int 1 once the backend has answered "OK", and reset to 0 whenever a different
	 * token is stored.
	 */
	public static final String PROPERTY_REG_ID_BACKEND_INFORMED = "registration_id_backend";
	public static final String PUSH_REGISTER_BASE_URL = CircuitDownloader.onServer("https://console.push-backend.example/index.php?r=pushSubscriber/register");

	/**
	 * Tag used on log messages.
	 */
	static final String TAG = "GCM";
	/**
	 * Set only by createNotificationChannel on API 26+, and read by displayNotification there.
	 */
	String channelId;

	/**
	 * Written both by isBackendInformed and by the background registration task.
	 */
	String regid;
	Context context;
	/**
	 * Becomes false only if FirebaseApp.getInstance throws in init; topic subscribe and
	 * unsubscribe calls then do nothing.
	 */
	boolean firebaseAppInitialized = true;

	private static final PushManager INSTANCE = new PushManager();

	private PushManager()
	{
	}
	
	public static PushManager getInstance() {
		return INSTANCE;
	}

	public void init(Context ctx)
	{
		// Must be first: isBackendInformed below reads preferences through this context.
		context = ctx;

		// check that firebase is initialized
		try {
			// Called only to see whether it throws.
			FirebaseApp fireapp = FirebaseApp.getInstance();
		}
		catch (Exception e)
		{
			firebaseAppInitialized = false;
		}


		// With no stored token, isBackendInformed returns true, so init takes the topic branch and
		// sends nothing.
		if(!isBackendInformed())
		{
			sendRegistrationIdBackend();
		}
		else
		{
			// si le backend a deja ete informe, alors on fait le topics subscribe ici, apres le check du status !
			baseTopicsSubscribe();
		}

		createNotificationChannel();

		// periodically check the token until the backend has been informed
		tickTack = new TickTack(this, 60000);
		tickTack.start(15000);
	}

	@Override
	public void tick()
	{
		// Once the flag is 1, ticks do nothing. They also do nothing while no token is stored,
		// because isBackendInformed is then true.
		if(!isBackendInformed())
		{
			checkFirebaseToken();
		}
	}
	TickTack tickTack;

	protected void checkFirebaseToken()
	{
		FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
			@Override
			public void onComplete(Task<String> task) {
				if (!task.isSuccessful()) {
					// A failure is only logged; the next tick tries again while the backend is
					// still not informed.
					Log.w(TAG, "Fetching FCM registration token failed", task.getException());
					return;
				}

				// Get new FCM registration token
				String token = task.getResult();

				// For an unchanged token this resends only while the flag is 0, so repeated ticks
				// retry the backend call.
				setRegistrationId(token);
			}
		});
	}
	
	/**
	 * Removes all shown notifications unless the player is waiting for a riddle unlock and the
	 * params ask to keep them.
	 */
	public void appEntersForeground() {

		// keep the notifications only if the player waits for a riddle unlock and the params ask for it
		if(!(Settings.getInstance().getPlayerNeedCompleteRiddle() && ParamsManager.getInstance().DONT_REMOVE_NOTIF_BADGE_AT_LAUNCH_IF_PLAYER_WAITS_FOR_RIDDLE_UNLOCK()))
		{
			// on a besoin de virer la notif
			removeActiveNotifcations();
		}

	}

	public void removeActiveNotifcations()
	{
		// getActiveNotifications needs API 23, so below that nothing is removed here;
		// displayNotification sets auto-cancel on those versions instead.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

			NotificationManager mNotificationManager =
					(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

			//get all your currently active notifications posted by your app:
			StatusBarNotification[] notifications = mNotificationManager.getActiveNotifications();

			//cancel each of them:
			for (StatusBarNotification notification : notifications) {
				mNotificationManager.cancel(notification.getId());
			}
		}
	}
	
	/**
	 * Returns "" rather than null when no token has been stored.
	 */
	private String getRegistrationId() {
	    final SharedPreferences prefs = getGCMPreferences(); 
	    String registrationId = prefs.getString(PROPERTY_REG_ID, "");
	    if (registrationId.length() == 0) {
	        Log.v(TAG, "Registration not found.");
	        return "";
	    }
	    
	    return registrationId;
	}

	private SharedPreferences getGCMPreferences() {
	    // A single preferences file named after this class holds the token, app version and
	    // backend flag.
	    return context.getSharedPreferences(PushManager.class.getSimpleName(), Context.MODE_PRIVATE);
	}

	/**
	 * Returns the installed versionCode, and wraps the package lookup failure in an unchecked
	 * exception.
	 */
	private static int getAppVersion(Context context) {
	    try {
	        PackageInfo packageInfo = context.getPackageManager()
	                .getPackageInfo(context.getPackageName(), 0);
	        return packageInfo.versionCode;
	    } catch (PackageManager.NameNotFoundException e) {
	        // Should never happen
	        throw new RuntimeException("Could not get package name: " + e);
	    }
	}

	// Send the registration id to the push backend.
    public void sendRegistrationIdBackend() {
    	// Runs the blocking HTTP call off the calling thread. Each call starts a new task, so
    	// overlapping calls can report the same token twice.
    	new AsyncTask<Object, Object, Object>() {
    		
            @Override
            protected Object doInBackground(Object... params) {
                String msg = "";
            	
            	try {

            		// Reads the token back from preferences when the task runs, not when it was
            		// started, so it sends whatever was committed last.
            		regid = getRegistrationId();
            		msg = "Device registered, registration id=" + regid;

            		// On push le regid au backend pour future notifications à ce device !
            		if(regid!=null && regid.length()>0)
            		{
						String push_reg_url = PUSH_REGISTER_BASE_URL;
						push_reg_url += "&device_id=" + SimpleUDIDManager.getInstance().getOpenUDID();
						push_reg_url += "&app_id=" + AppManager.getInstance().search_application;
						push_reg_url += "&os=1";
						push_reg_url += "&firebase=1";
						push_reg_url += "&device_push_id=" +regid;

						URL push_notif_url = new URL(push_reg_url);

						HttpURLConnection connection = (HttpURLConnection) push_notif_url.openConnection();
						// HttpURLConnection.getInputStream throws IOException for HTTP error
						// statuses, which leaves the flag at 0.
						BufferedReader urlinput = new BufferedReader(new InputStreamReader(connection.getInputStream()));

						// read server response
						String inputLine;
						boolean got_ok = false;
						while ((inputLine = urlinput.readLine()) != null) {
							// Only a line exactly equal to "OK" counts: a body of "done\nOK"
							// succeeds, while " OK" or "ok" does not.
							if (inputLine.equals("OK")) {
								got_ok = true;
								break;
							}
						}

						// c'est bon si on a recu un ok !! en gros donee envoyee, elle est noted !
						if (got_ok) {
							// This is the only place the flag becomes 1. On any other outcome it
							// stays 0, and tick → checkFirebaseToken → setRegistrationId retries.
							setBackendInformed();
						}
					}

                } catch (IOException ex) {
                    // The message is returned but onPostExecute does nothing with it.
                    msg = "Error :" + ex.getMessage();
                }
                
                return msg;
            }

            @Override
            protected void onPostExecute(Object msg) {
            }
        }.execute(null, null, null);
    }

    /**
     * Uses a synchronous commit, which is acceptable here because it runs on the background task's
     * thread.
     */
    private void setBackendInformed() {
		// achtung wenn dem Backend ein neuer REG_ID signalisiert wird muss das Flag auf '0' zurueckgesetzt werden !
		SharedPreferences prefs = getGCMPreferences();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(PROPERTY_REG_ID_BACKEND_INFORMED, 1);
		editor.commit();
	}

    /**
     * No token gives true. A token with flag 0 gives false, and a token with flag 1 gives true. As
     * a side effect, it also refreshes regid from preferences.
     */
    private boolean isBackendInformed() {

		boolean is_backend_informed = true;

		regid = getRegistrationId();
		if(regid!=null  && regid.length()>0) {

			is_backend_informed = true;

			SharedPreferences prefs = getGCMPreferences();
			int int_value = prefs.getInt(PROPERTY_REG_ID_BACKEND_INFORMED, 0);

			if(int_value>0)
				is_backend_informed = true;
			else
				is_backend_informed = false;
		}

		return is_backend_informed;
	}
	
	/**
	 * Stores a new push token, marks it as not yet given to the backend
	 * and sends it to the backend.
	 *
	 * @param nregid the new push token
	 */
	public void setRegistrationId(String nregid)
	{
		// dès le rlancement de l'app, mon topic est et reste subsribe parceque c'est moi AVANT TOUT
		baseTopicsSubscribe();


		// Throws NullPointerException if nregid is null. An equal token keeps the informed
		// flag as it is and is only sent again while the backend has not been informed.
		if(nregid.equals(getRegistrationId())) {
			if(!isBackendInformed()) sendRegistrationIdBackend();
			return;
		}


		// Token, app version and a reset flag go into one commit.
		regid = nregid;

		final SharedPreferences prefs = getGCMPreferences();
		int appVersion = getAppVersion(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, nregid);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		editor.putInt(PROPERTY_REG_ID_BACKEND_INFORMED, 0);
		editor.commit(); // synchronous commit

		// Must follow the commit, because the background task reads the token from preferences
		// rather than taking it as an argument.
		sendRegistrationIdBackend();
	}

	protected void baseTopicsSubscribe()
	{
		// Subscribes on every init and token call. For example, search_application "42" gives the
		// topics "app_42", "android" and "all".
		if(!firebaseAppInitialized) return;

		// app_{search_application}
		String application_id_code_topic = "app_" + AppManager.getInstance().search_application;
		subsribeTopic(application_id_code_topic, true);

		// android
		String android_topic = "android";
		subsribeTopic(android_topic, true);

		// all
		String all_topic = "all";
		subsribeTopic(all_topic, true);
	}

	// Call this to subscribe to a topic: FirebaseMessaging.getInstance().subscribeToTopic(topic);
	// Call this to unsubscribe from a topic: FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
	public void subsribeTopic(String topic_id, boolean subscribe )
	{
		if(!firebaseAppInitialized) return;

		// Fire-and-forget: the returned Firebase task is not awaited, so failures go unnoticed
		// here.
		if(subscribe) {
			FirebaseMessaging.getInstance().subscribeToTopic(topic_id);
		}
		else{
			FirebaseMessaging.getInstance().unsubscribeFromTopic(topic_id);
		}
	}

	public static int LOCAL_NOTIF_TYPE_NotifUnlockDelay;
	public static int LOCAL_NOTIF_TYPE_NotifLastChance;

	/**
	 * Finds the pending alarm by receiver class and request code last_chance; extras play no part
	 * in the match. FLAG_NO_CREATE returns null when no such alarm exists, and then nothing is
	 * cancelled.
	 */
	public void cancelLocalNotifs(Context ctx, int last_chance) {

		AlarmManager am = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(ctx, LocalNotificationBroadcastReceiver.class);
		intent.setPackage(ctx.getPackageName());

		int intent_flags = PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE;

		PendingIntent pending_intent = PendingIntent.getBroadcast(ctx, last_chance, intent, intent_flags);

		if(pending_intent!=null)
			am.cancel(pending_intent);
	}

	/**
	 * Keeps at most one alarm for each last_chance value: scheduling again with the same value
	 * replaces the earlier alarm. The alarm fires timing seconds from now (for example 3600 means
	 * one hour later), wakes the device and triggers LocalNotificationBroadcastReceiver.
	 */
	public void scheduleLocalNotif(Context ctx, int last_chance, int circuit_id,
								   int type, int player_id, String title, String message, int timing) {

		cancelLocalNotifs(ctx, last_chance);

		AlarmManager am = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);

		Bundle bundle = new Bundle();
		bundle.putInt("icon",  Settings.getDrawableId("jdp_notif_icon"));
		bundle.putString("title", title);
		bundle.putString("message", message);

		bundle.putInt("circuit_id", circuit_id);
		bundle.putInt("player_id", player_id);

		Intent intent = new Intent(ctx, LocalNotificationBroadcastReceiver.class);
		intent.setPackage(ctx.getPackageName());
		intent.putExtras(bundle);

		// PendingIntent.FLAG_IMMUTABLE needed for Android API >= 31
		int intent_flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
		// FLAG_UPDATE_CURRENT puts the new extras into a PendingIntent that already exists for the
		// same request code.
		PendingIntent pending_intent = PendingIntent.getBroadcast(ctx, last_chance, intent, intent_flags);

		// display after 'timing' seconds
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.SECOND, timing);

		// From API 19, AlarmManager.set may be delayed by the system, so setExact is used to keep
		// the requested time.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			am.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pending_intent);
		}
		else {
			am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pending_intent);
		}
	}

	/**
	 * Builds the high-importance notification channel used on API 26+. Because an app cannot
	 * change an existing channel's importance or sound, these settings apply only under a new id.
	 * For example, search_application "42" deletes "NOTF_42" and creates "NOTF_42_2".
	 */
	protected void createNotificationChannel() {
		// API 26 O/ oreo or up
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

			NotificationManager mNotificationManager =
					(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

			Uri defaultuisound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

			// delete old channel
			channelId = "NOTF_" + AppManager.getInstance().search_application;
			mNotificationManager.deleteNotificationChannel(channelId);

			// channel with a different name
			channelId += "_2";

			NotificationChannel notification_chnl_notifications = new NotificationChannel(channelId,
					Settings.getString("jdp_app_name"), NotificationManager.IMPORTANCE_HIGH);
			notification_chnl_notifications.enableLights(true);
			notification_chnl_notifications.enableVibration(true);

			AudioAttributes audioAttributes = new AudioAttributes.Builder()
					.setUsage( AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
					.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
					.build();

			notification_chnl_notifications.setSound(defaultuisound, audioAttributes);

			notification_chnl_notifications.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
			notification_chnl_notifications.setShowBadge(true);

			// Creating a channel whose id already exists leaves it as it is, so calling init again
			// has no further effect.
			mNotificationManager.createNotificationChannel(notification_chnl_notifications);
		}
	}

	/**
	 * A circuit_id above 0 that matches the circuit open in the engine reopens EngineActivity.
	 * Every other case opens PortalActivity with the id as a string extra (7 → "7", 0 → "0", -1 →
	 * "-1").
	 */
	public void displayNotification(int nid, String title, String message, int circuit_id) {

		NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		// reopen the engine if the notification is about the circuit being played
		Intent native_intent = null;
		if (circuit_id > 0) {
			if(PlayingManager.getInstance().engineActivity!=null && PlayingManager.getInstance().playedCircuit.ID == circuit_id) {
				native_intent = new Intent(context, EngineActivity.class);
				native_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			}
		}
		if (native_intent == null) {
			native_intent = new Intent(context, PortalActivity.class);
			native_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			native_intent.putExtra("circuit_id", "" + circuit_id);
		}

		native_intent.setPackage(context.getPackageName());

		int intent_flags = PendingIntent.FLAG_IMMUTABLE;
		// circuit_id doubles as the request code, so each circuit gets its own PendingIntent.
		// Without FLAG_UPDATE_CURRENT an existing one keeps its old extras, but those hold the
		// same id anyway.
		PendingIntent contentIntent = PendingIntent.getActivity(context, circuit_id, native_intent, intent_flags);

		// Compares references, so it matches the "" literals that both callers pass; an empty
		// string built at runtime would not match.
		if(title == "")	title = context.getString(context.getApplicationInfo().labelRes);

		Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		androidx.core.app.NotificationCompat.Builder mBuilder = new androidx.core.app.NotificationCompat.Builder(context)
				.setSmallIcon(Settings.getDrawableId("jdp_notif_icon"))
				.setContentTitle(title)
				.setStyle(new androidx.core.app.NotificationCompat.BigTextStyle().bigText(message))
				.setSound(defaultSoundUri)
				.setContentText(message)
				.setPriority(androidx.core.app.NotificationCompat.PRIORITY_MAX)
				.setColor(Settings.getColor("colorNotification"));

		// autoCancel only below Android 6
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			mBuilder.setAutoCancel(true);

		// Android 8 et +
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			// channelId is set only once init has run createNotificationChannel.
			mBuilder.setChannelId(channelId);
		}
		mBuilder.setContentIntent(contentIntent);

		// Posting under an id that is already shown replaces that notification: id 1 for pushes,
		// 100 for local notifications.
		mNM.notify(nid, mBuilder.build());
	}
}
