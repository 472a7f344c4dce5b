package com.oblavan.base.components.riddles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import com.oblavan.base.AppRun;
import com.oblavan.base.EngineActivity;
import com.oblavan.base.PlayingManager;
import com.oblavan.base.Settings;
import com.oblavan.base.data.CircuitRiddle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/**
 * Location riddles of game 9400, played by walking (simulated fixes): reach a place (type 2),
 * follow the compass (6), walk into a zone that unlocks another riddle (16).
 */
@RunWith(RobolectricTestRunner.class)
public class LocationRiddleTest {
	/** The game with location at hand, riddle id's answer screen opened from its page. */
	static Activity answerScreen(int id) throws Exception {
		// The feature and permission are set before the game opens the location screen.
		shadowOf(AppRun.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION, true);
		shadowOf(AppRun.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		EngineActivity engine = AppRun.playGame(9400);
		engine.showRiddleAnimatedCurrentFlipper(riddle(id));
		AppRun.idle(1000);
		AppRun.riddleView(engine).answer(0);
		return AppRun.startNext();
	}

	static CircuitRiddle riddle(int id) {
		return PlayingManager.getInstance().playedCircuit.controller.getRiddleWithId(id);
	}

	static void walkTo(double lat, double lon, float accuracy) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAccuracy(accuracy);
		l.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) AppRun.app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		// Half a second lets the fix reach the screen's listeners.
		AppRun.idle(500);
	}

	/** Waits for the end of the riddle's conclusion (rewards, unlocks), done on a timer. */
	static void concluded(int id) throws InterruptedException {
		// The riddle is concluded at once; the wait covers the timer part (rewards, unlocks).
		assertTrue(riddle(id).controller.isConcluded());
		AppRun.waitFor(() -> PlayingManager.getInstance().playedCircuit.controller.lastConcludedRiddle == riddle(id), 5000);
	}

	static String text(Activity a, String id) {
		return ((TextView) a.findViewById(Settings.getResourceId(id))).getText().toString();
	}

	static void check(Activity a) {
		a.findViewById(Settings.getResourceId("jdp_loccheck")).performClick();
		AppRun.idle(500);
	}

	@Test
	public void reachingTheHarbourAnswersWhileFarOrImpreciseDoesNot() throws Exception {
		AppRun.host();
		Activity screen = answerScreen(10);
		assertEquals(AnswerLocationActivity.class, screen.getClass());
		CircuitRiddle harbour = riddle(10);

		// 1.1 km away: nothing happens by itself; "I am there" is a wrong answer, one attempt used
		walkTo(43.5700, 4.0800, 10);
		assertTrue(text(screen, "jdp_locstatus").contains("10 m"));
		check(screen);
		assertTrue(AppRun.okDialogs().contains("Not there yet"));
		assertEquals(1, harbour.answers.get(0).controller.attempts);
		assertFalse(harbour.controller.isConcluded());

		// 70 m away with a 30 m fix: maybe there, so the player is asked to wait, no attempt used
		walkTo(43.56063, 4.0800, 30);
		check(screen);
		assertEquals(Settings.getString("jdp_LocNotPrecise"), text(screen, "jdp_locstatus"));
		assertEquals(1, harbour.answers.get(0).controller.attempts);

		// 20 m away: inside the 50 m goal, answered at once
		walkTo(43.56018, 4.0800, 10);
		assertTrue(AppRun.okDialogs().contains("You reached the harbour!"));
		concluded(10);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void compassNeedlePointsToTheNearestGoalAndAnswersThere() throws Exception {
		AppRun.host();
		SensorManager sensors = (SensorManager) AppRun.app().getSystemService(Context.SENSOR_SERVICE);
		Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Sensor magnet = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		shadowOf(sensors).addSensor(accel);
		shadowOf(sensors).addSensor(magnet);
		Activity screen = answerScreen(20);
		assertEquals(AnswerLocationCompassActivity.class, screen.getClass());

		// goals 1.1 km north and 6.7 km south: the needle aims north, the nearer one
		walkTo(43.5600, 4.0800, 10);
		// The north goal is 0.01 degree of latitude away, about 1111 m.
		assertEquals("1111 m", text(screen, "jdp_compassdistance"));
		// the phone lies flat, its top towards the east: north is on its left
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accel).setValues(new float[] {0, 0, 9.81f}).build());
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(magnet).setValues(new float[] {-22, 0, -40}).build());
		// Needle and north marker agree within 1 degree because the nearest goal lies due north.
		assertEquals(-90, screen.findViewById(Settings.getResourceId("jdp_compassneedle")).getRotation(), 1);
		assertEquals(-90, screen.findViewById(Settings.getResourceId("jdp_compassnorth")).getRotation(), 1);

		// About 11 m from the north goal, close enough to answer.
		walkTo(43.5701, 4.0800, 10);
		assertTrue(AppRun.okDialogs().contains("You found the fountain!"));
		concluded(20);
	}

	@Test
	public void walkingIntoAZoneUnlocksItsRiddle() throws Exception {
		AppRun.host();
		Activity screen = answerScreen(30);
		assertEquals(AnswerLocationUnlockActivity.class, screen.getClass());
		assertTrue(riddle(40).controller.isLocked());

		// the zone of this riddle itself is not a goal
		walkTo(43.5900, 4.0800, 10);
		// okDialogs returns an empty string when no dialog is open.
		assertEquals("", AppRun.okDialogs());

		walkTo(43.5801, 4.0901, 10);
		assertTrue(AppRun.okDialogs().contains("You found the beach."));
		assertTrue(screen.isFinishing());
		// the reward added for the zone found opens the zone's riddle, not the next one in line
		concluded(30);
		assertFalse(riddle(40).controller.isLocked());
		// Riddle 35 stays locked, so only the zone's own riddle was opened.
		assertTrue(riddle(35).controller.isLocked());
	}
}
