package com.oblavan.base.components.riddles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.oblavan.base.AppRun;
import com.oblavan.base.EngineActivity;
import com.oblavan.base.PlayingManager;
import com.oblavan.base.components.imagezoom.TouchImageView;
import com.oblavan.base.components.panorama.PanoramaActivity;
import com.oblavan.base.data.CircuitRiddle;
import com.oblavan.base.gamelogic.CircuitRiddleController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Image riddles (job 6): the clickable image (type 9, zones are type-10 answers), the simple image and the panorama
 * (type 22, rules in ClickableImageController's JSON), each opened from its riddle's answer button and played by taps.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageRiddleTest {
	/** Opens the game's first riddle answer; returns the activity it starts. */
	static Activity open(int game) throws Exception {
		EngineActivity engine = AppRun.playGame(game);
		AppRun.riddleView(engine).answer(0);
		// a panorama starts no sooner than 3 s after the last one closed, by a clock that starts near 0 here
		AppRun.idle(3000);
		Activity a = AppRun.startNext();
		AppRun.idle(500);
		return a;
	}

	static CircuitRiddle riddle() {
		return PlayingManager.getInstance().playedCircuit.controller.getRiddleWithId(10);
	}

	static void tap(View v, float x, float y) {
		// Down and up share a start time and lie 50 ms apart: a short tap, not a press.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		AppRun.idle(500);
	}

	/** A tap on the picture at a point given in fractions of the picture. */
	static void tapImage(TouchImageView v, double nx, double ny) {
		// Maps fractions of the picture to view pixels, so the tap follows however the picture is
		// scaled.
		PointF p = v.imageToView(nx, ny);
		tap(v, p.x, p.y);
	}

	@Test
	public void clickableImageTapOutsideCountsAFailAndTapInTheZoneSolvesIt() throws Exception {
		Activity a = open(9501);
		assertEquals(ClickableImageAnswerActivity.class, a.getClass());
		TouchImageView picture = ((ClickableImageAnswerActivity) a).clickableImageView;
		CircuitRiddle riddle = riddle();

		// outside the door (10..40 px of 100): a failed try, the riddle stays open on the picture
		tapImage(picture, 0.8, 0.8);
		assertEquals(1, riddle.answers.get(0).controller.attempts);
		assertTrue(AppRun.okDialogs().contains("Not there."));
		// A wrong tap opens no other screen.
		assertNull(shadowOf(AppRun.app()).getNextStartedActivity());
		assertFalse(a.isFinishing());
		assertFalse(riddle.controller.isConcluded());

		// 0.25 of 100 px is 25 px, inside 10..40.
		tapImage(picture, 0.25, 0.25);
		assertTrue(AppRun.okDialogs().contains("You found the door!"));
		// The finish runs on a delay; 2 s of idle covers it.
		AppRun.idle(2000);
		assertEquals(CircuitRiddleController.QUESTION_STATUS_SUCCESS, riddle.controller.solved);
		assertTrue(a.isFinishing());
	}

	@Test
	public void simpleImageWrongTapsCostLivesAndTheLastOneFailsTheRiddle() throws Exception {
		Activity a = open(9502);
		assertEquals(ClickableSimpleImageAnswerActivity.class, a.getClass());
		TouchImageView picture = ((ClickableSimpleImageAnswerActivity) a).clickableImageView;
		CircuitRiddle riddle = riddle();

		// one of two lives lost: the wrong tap is kept with the answer, the riddle goes on
		tapImage(picture, 0.8, 0.8);
		// Wrong taps count in insideAttempts, not in attempts.
		assertEquals(1, riddle.answers.get(0).controller.insideAttempts);
		assertFalse(riddle.controller.isConcluded());
		assertFalse(a.isFinishing());

		// The second wrong tap uses up the second and last life.
		tapImage(picture, 0.6, 0.8);
		assertTrue(AppRun.okDialogs().contains("Out of lives."));
		AppRun.idle(2000);
		assertEquals(CircuitRiddleController.QUESTION_STATUS_FAILURE, riddle.controller.solved);
		assertTrue(a.isFinishing());
	}

	@Test
	public void panoramaTapOnTheSpotWins() throws Exception {
		Activity a = open(9503);
		assertEquals(PanoramaActivity.class, a.getClass());
		View surface = surface(a.getWindow().getDecorView());
		CircuitRiddle riddle = riddle();
		// the camera looks at latitude 0, longitude 0 with 90 degrees across the screen's width;
		// the tower is at longitude 36, latitude -9 (x 0.6, y 0.55 of the picture)
		float x = surface.getWidth() / 2f, y = surface.getHeight() / 2f, ppd = surface.getWidth() / 90f;

		// The mirror spot, 36 degrees to the left: a wrong tap.
		tap(surface, x - 36 * ppd, y + 9 * ppd);
		assertEquals(1, riddle.answers.get(0).controller.insideAttempts);
		assertFalse(riddle.controller.isConcluded());

		tap(surface, x + 36 * ppd, y + 9 * ppd);
		assertTrue(AppRun.okDialogs().contains("There is the tower!"));
		AppRun.idle(2000);
		assertEquals(CircuitRiddleController.QUESTION_STATUS_SUCCESS, riddle.controller.solved);
		assertTrue(a.isFinishing());
	}

	/** The panorama's drawing surface. */
	static View surface(View v) {
		// Found by class name, depth first; the first match wins, null if none.
		if (v.getClass().getName().endsWith("PanoramaSurface")) return v;
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
			View s = surface(((ViewGroup) v).getChildAt(i));
			if (s != null) return s;
		}
		return null;
	}
}
