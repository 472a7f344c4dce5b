package com.vuforia.liveart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.oblavan.base.AppRun;
import com.oblavan.base.EngineActivity;
import com.oblavan.base.PlayingManager;
import com.oblavan.base.components.riddles.SimpleAr3dAnswerActvity;
import com.oblavan.base.data.CircuitRiddle;
import com.oblavan.base.gamelogic.CircuitRiddleController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * AR riddles (job 6) without a camera: type 13 shows its picture on the (virtual) target and wins, type 17 plays its
 * AR script (a tap on the wrong half of the target loses), type 30 shows the 3D model's picture and is confirmed.
 */
@RunWith(RobolectricTestRunner.class)
public class ArRiddleTest {
	/** Presses the game's first answer button (no AR warning shows by default); returns the screen started. */
	static ActivityController<? extends Activity> open(int game) throws Exception {
		EngineActivity engine = AppRun.playGame(game);
		// a device with OpenGL ES 2
		ConfigurationInfo gl = new ConfigurationInfo();
		// reqGlEsVersion keeps the major version in the upper 16 bits: 0x20000 is 2.0.
		gl.reqGlEsVersion = 0x20000;
		// Set before the AR screen starts.
		shadowOf((ActivityManager) engine.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
		AppRun.riddleView(engine).answer(0);
		// The started activity is only recorded, so it is built from its intent here; setup() runs
		// create, start and resume.
		Intent next = shadowOf(AppRun.app()).getNextStartedActivity();
		ActivityController<? extends Activity> screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
		// Lets the virtual target be found and the riddle play.
		AppRun.idle(1000);
		return screen;
	}

	/** The player presses the AR screen's close button; it closes as Android closes a finishing activity. */
	static void close(ActivityController<? extends Activity> screen) {
		((VideoPlayback) screen.get()).close.performClick();
		assertTrue(screen.get().isFinishing());
		// Finishing alone runs no lifecycle in Robolectric; these calls do what Android would then
		// do.
		screen.pause().stop().destroy();
		AppRun.idle(500);
	}

	/**
	 * Riddle 10 is the AR riddle in each of games 9510 to 9512.
	 */
	static CircuitRiddle riddle() {
		return PlayingManager.getInstance().playedCircuit.controller.getRiddleWithId(10);
	}

	@Test
	public void pictureOnTheTargetWinsAndClosingAnswersRight() throws Exception {
		ActivityController<? extends Activity> screen = open(9510);
		// getOver is 1 once won, 0 while playing, -1 once lost.
		assertEquals(1, ((VideoPlayback) screen.get()).core.getOver());

		close(screen);
		assertTrue(AppRun.okDialogs().contains("The poster comes alive!"));
		AppRun.idle(2000);
		assertEquals(CircuitRiddleController.QUESTION_STATUS_SUCCESS, riddle().controller.solved);
	}

	@Test
	public void scriptTapOnTheLosingZoneFailsTheRiddle() throws Exception {
		ActivityController<? extends Activity> screen = open(9511);
		VideoPlayback ar = (VideoPlayback) screen.get();
		assertEquals(0, ar.core.getOver());

		// the target fills the screen's width: a tap on its left half starts the LOSE action
		int w = ar.getWindow().getDecorView().getWidth(), h = ar.getWindow().getDecorView().getHeight();
		long t = SystemClock.uptimeMillis();
		// w / 4 is the middle of the left half: with a width of 480, x is 120.
		ar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w / 4f, h / 2f, 0));
		// Released 50 ms later, a plain tap.
		ar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, w / 4f, h / 2f, 0));
		AppRun.idle(500);
		assertEquals(-1, ar.core.getOver());

		close(screen);
		assertTrue(AppRun.okDialogs().contains("Lost the game."));
		AppRun.idle(2000);
		assertEquals(CircuitRiddleController.QUESTION_STATUS_FAILURE, riddle().controller.solved);
	}

	@Test
	public void model3dFoundAnswersRight() throws Exception {
		Activity a = open(9512).get();
		// Type 30 opens its own screen, not VideoPlayback.
		assertEquals(SimpleAr3dAnswerActvity.class, a.getClass());
		// The button's id is looked up by resource name.
		a.findViewById(com.oblavan.base.Settings.getResourceId("jdp_ar3dvalidate")).performClick();
		assertTrue(AppRun.okDialogs().contains("Found!"));
		AppRun.idle(2000);
		assertEquals(CircuitRiddleController.QUESTION_STATUS_SUCCESS, riddle().controller.solved);
		assertTrue(a.isFinishing());
	}
}
