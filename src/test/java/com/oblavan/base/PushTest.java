/*
 * Robolectric tests for push messages, delayed-unlock local notifications, push token registration
 * and crash reports. A push service created by Robolectric gets a message and posts a notification
 * whose content intent opens the portal on the named game. A delayed unlock in game 9701 schedules
 * one AlarmManager alarm; the test fires it and hands the resulting broadcast to
 * LocalNotificationBroadcastReceiver itself. A new token is sent to the backend and recorded in
 * the PushManager preferences, and an ACRA report is checked after a search that cannot connect.
 * Notifications, alarms and broadcasts are read through Robolectric shadows of the application's
 * system services.
 */
package com.oblavan.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.oblavan.base.components.SplashViewActivity;
import com.oblavan.base.data.CircuitRiddle;
import com.oblavan.base.network.SearchDownloader;
import com.oblavan.base.push.LocalNotificationBroadcastReceiver;
import com.oblavan.base.push.PushManager;
import com.oblavan.base.push.PTFirebaseMessagingService;

import org.acra.ACRA;
import org.acra.ReportField;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Push messages, local notifications of delayed unlocks, push registration and crash reports. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
	static Notification notification(int id) {
		// Reads the notification posted under that id from the shadow of the application's
		// NotificationManager.
		return shadowOf((NotificationManager) AppRun.app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	@Test
	public void pushMessageShowsANotificationWhoseTapOpensThePortalOnItsGame() throws Exception {
		AppRun.portal();
		Map<String, String> data = new HashMap<>();
		data.put("message", "A new hunt is out");
		data.put("circuit_id", "2637");
		Robolectric.setupService(PTFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data, null));
		Notification n = notification(PTFirebaseMessagingService.NOTIFICATION_ID);
		// The message holds only a text and a circuit id, so this title does not come from the
		// message.
		assertEquals("Grande Motte", shadowOf(n).getContentTitle());
		assertEquals("A new hunt is out", shadowOf(n).getContentText());
		// getSavedIntent reads the intent inside the PendingIntent without sending it, so the tap
		// can be started by hand.
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals("2637", tap.getStringExtra("circuit_id"));
		// the portal opened by the tap launches that game
		assertEquals(PortalActivity.class, AppRun.start(tap).getClass());
		AppRun.idle(1000);
		// Starting the portal with that intent starts SplashViewActivity and makes 2637 the played
		// game.
		assertEquals(SplashViewActivity.class.getName(), shadowOf(AppRun.app()).getNextStartedActivity().getComponent().getClassName());
		assertEquals(2637, PlayingManager.getInstance().playedCircuit.ID);
	}

	@Test
	public void delayedUnlockSchedulesALocalNotificationAndOpensAfterTheDelay() throws Exception {
		EngineActivity engine = AppRun.playGame(9701);
		AppRun.riddleView(engine).answer(0);
		AppRun.idle(1000);
		// Messages come in two waves, so the dialogs are collected once after 1000 ms and again
		// after 3000 ms more.
		String shown = AppRun.okDialogs();
		AppRun.idle(3000);
		shown += AppRun.okDialogs();
		assertTrue(shown, shown.contains("A key!") && shown.contains("The cellar opens in a minute."));
		CircuitRiddle cellar = PlayingManager.getInstance().playedCircuit.controller.getRiddleWithId(20);
		// Until the delay has passed, riddle 20 cannot be opened.
		assertFalse(cellar.controller.canGoToRiddle());

		ShadowAlarmManager alarms = shadowOf((AlarmManager) AppRun.app().getSystemService(Context.ALARM_SERVICE));
		// Exactly one alarm is scheduled, so the next scheduled alarm is the unlock's.
		assertEquals(1, alarms.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		long in = alarm.triggerAtTime - new Date().getTime();
		// The unlock is a minute away; a range up to 60000 ms leaves room for the time that passed
		// between scheduling and this check.
		assertTrue("alarm in " + in + " ms", in > 30000 && in <= 60000);
		alarms.fireAlarm(alarm);
		// Android hands the alarm's broadcast to the manifest receiver it names; the host does not
		List<Intent> sent = shadowOf(AppRun.app()).getBroadcastIntents();
		// The broadcast sent last is the one the fired alarm produced.
		Intent fired = sent.get(sent.size() - 1);
		assertEquals(LocalNotificationBroadcastReceiver.class.getName(), fired.getComponent().getClassName());
		new LocalNotificationBroadcastReceiver().onReceive(AppRun.app(), fired);
		Notification n = notification(LocalNotificationBroadcastReceiver.NOTIFICATION_ID);
		assertEquals("The cellar door is open", shadowOf(n).getContentText());
		// the game is being played: the tap goes back to it
		assertEquals(EngineActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

		// a minute later (the unlock time is on the device clock, which the host does not move) the player comes back
		cellar.controller.unlockedTime -= 60000;
		// A pause followed by a resume makes the engine check the unlock again and show that the
		// cellar is open.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(engine);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(engine);
		AppRun.idle(1000);
		assertTrue(AppRun.okDialogs().contains("The cellar is open!"));
		AppRun.idle(1000);
		assertTrue(AppRun.texts(engine.getWindow().getDecorView()).contains("Go down."));
	}

	@Test
	public void newTokenIsStoredAndRegisteredWithThePushBackend() throws Exception {
		AppRun.host();
		Robolectric.setupService(PTFirebaseMessagingService.class).onNewToken("token-1");
		// The registration is a GET that carries the new token as device_push_id.
		assertTrue(AppRun.received("r=pushSubscriber/register&", "&device_push_id=token-1").startsWith("GET "));
		SharedPreferences prefs = AppRun.app().getSharedPreferences("PushManager", Context.MODE_PRIVATE);
		// The -1 default tells a missing key apart from 0; the flag turns to 1 once the backend
		// has the token.
		AppRun.waitFor(() -> prefs.getInt("registration_id_backend", -1) == 1, 10000);
		assertEquals("token-1", prefs.getString("registration_id", ""));

		// a send that did not get through leaves the flag at 0: the periodic check sends the token again
		String token = FirebaseMessaging.getInstance().getToken().getResult();
		// commit writes the values synchronously, so tick reads them; a flag of 0 makes the
		// periodic check send the token again.
		prefs.edit().putString("registration_id", token).putInt("registration_id_backend", 0).commit();
		PushManager.getInstance().tick();
		AppRun.received("r=pushSubscriber/register&", "&device_push_id=" + token);
		AppRun.waitFor(() -> prefs.getInt("registration_id_backend", -1) == 1, 10000);
	}

	@Test
	public void silentErrorIsReportedWithTheEventLogToTheServer() throws Exception {
		PortalActivity portal = AppRun.portal();
		// the host's Build class has an instance field that stops ACRA's Build fields collection, and what follows it: only these fields
		ReportField[] fields = ACRA.getConfig().customReportContent();
		ACRA.getConfig().setCustomReportContent(new ReportField[] {ReportField.STACK_TRACE, ReportField.CUSTOM_DATA});
		try {
			// Opening the menu is logged as an event, which must then appear in the report.
			portal.openOptionsMenu();
			// a search while the server cannot be reached
			SearchDownloader.serverBaseUrlStringSearch = "http://127.0.0.1:1/game/index.php?r=search/query";
			assertNull(new SearchDownloader().search("pyramid"));
			// The report sent to the server must hold the exception's stack trace and the logged
			// menu event.
			AppRun.received("r=webservices/androiderrorreport", "STACK_TRACE=java.net.ConnectException", "Open options from portal");
		} finally {
			ACRA.getConfig().setCustomReportContent(fields);
		}
	}
}
