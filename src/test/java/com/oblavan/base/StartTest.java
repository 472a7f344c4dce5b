package com.oblavan.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.oblavan.base.components.SplashViewActivity;
import com.oblavan.base.components.riddles.RiddleView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start, as the launcher runs it: splash, portal, the bundled game 2637 unpacked and launched
 * on its first riddle; a later start resumes it. Also the README's start command: it saves a
 * picture of each screen under target/screens and prints the texts on screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
	/** Launcher to the engine; returns the engine. */
	static EngineActivity start(String run) throws Exception {
		Activity splash = Robolectric.buildActivity(SplashViewActivity.class).setup().get();
		AppRun.show(splash, run + "1-splash");
		// 3.5 s of idle lets the splash time out and start the portal.
		AppRun.idle(3500);
		assertTrue(splash.isFinishing());
		// The next activity the app started; the portal then starts the game's splash by itself.
		Activity portal = AppRun.startNext();
		assertEquals(PortalActivity.class, portal.getClass());
		AppRun.show(portal, run + "2-portal");
		Activity gameSplash = AppRun.startNext();
		assertEquals(SplashViewActivity.class, gameSplash.getClass());
		AppRun.show(gameSplash, run + "3-gamesplash");
		AppRun.idle(3500);
		Activity engine = AppRun.startNext();
		assertEquals(EngineActivity.class, engine.getClass());
		AppRun.idle(1000);
		AppRun.show(engine, run + "4-engine");
		return (EngineActivity) engine;
	}

	@Test
	public void firstStartPlaysTheBundledGameAndASecondStartResumesIt() throws Exception {
		AppRun.host();
		EngineActivity engine = start("first-");
		assertTrue(Settings.getInstance().isCircuitOwnedAndDownloaded(2637));
		assertEquals(2637, PlayingManager.getInstance().playedCircuit.ID);
		assertTrue(AppRun.texts(engine.getWindow().getDecorView()).contains("The pyramids"));

		// The player answers the first riddle, which opens the second.
		RiddleView riddle = AppRun.riddleView(engine);
		riddle.answer(0);
		AppRun.idle(500);
		AlertDialog entry = ShadowAlertDialog.getLatestAlertDialog();
		// The trailing space still counts as right.
		AppRun.find(entry.getWindow().getDecorView(), EditText.class).setText("Pyramids ");
		entry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.idle(1000);
		assertTrue(AppRun.okDialogs().contains("Well done!"));
		// Lets the conclusion timer run; the dialogs it opens are confirmed next.
		AppRun.idle(3000);
		AppRun.okDialogs();
		assertTrue(PlayingManager.getInstance().playedCircuit.controller.getRiddleWithId(10).controller.isConcluded());

		// Only what was saved survives: the state below comes from storage.
		AppRun.freshProcess();
		engine = start("second-");
		assertEquals(2637, PlayingManager.getInstance().playedCircuit.ID);
		assertTrue(PlayingManager.getInstance().playedCircuit.controller.getRiddleWithId(10).controller.isConcluded());
		// The gold earned before the restart is still there.
		assertEquals(30, PlayingManager.getInstance().playedCircuit.controller.gold.value);
		assertTrue(AppRun.texts(engine.getWindow().getDecorView()).contains("Next riddle"));
	}
}
