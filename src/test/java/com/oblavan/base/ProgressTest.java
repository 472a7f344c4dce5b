package com.oblavan.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import com.oblavan.base.components.objects.BagObjectsView;
import com.oblavan.base.components.riddles.RiddleView;
import com.oblavan.base.data.BagObject;
import com.oblavan.base.data.Circuit;
import com.oblavan.base.data.CircuitRiddle;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;
import java.nio.file.Path;

/** Game 9100's progress: saved (also when the game is left) and loaded with its objects and answers; the game menu's restart wipes it; an update keeps it. */
@RunWith(RobolectricTestRunner.class)
public class ProgressTest {
	/** Types a text into the riddle on screen, as the player does; returns the reply dialog (not yet closed). */
	public static AlertDialog type(EngineActivity engine, String text) {
		AppRun.riddleView(engine).answer(0);
		AppRun.idle(500);
		AlertDialog entry = ShadowAlertDialog.getLatestAlertDialog();
		AppRun.find(entry.getWindow().getDecorView(), EditText.class).setText(text);
		entry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.idle(1000);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Answers the riddle on screen rightly and reads every message until the next riddle is on screen; returns the messages. */
	static String solve(EngineActivity engine, String text) throws Exception {
		RiddleView solved = AppRun.riddleView(engine);
		type(engine, text);
		StringBuilder said = new StringBuilder();
		AppRun.waitFor(() -> said.append(AppRun.okDialogs()) != null && AppRun.riddleView(engine) != solved, 20000);
		return said.toString();
	}

	public static boolean inBag(Circuit c, String title) {
		for (BagObject o : c.controller.bagObjects) if (o.title.equals(title)) return true;
		return false;
	}

	static CircuitRiddle riddle(Circuit c, int id) {
		return c.controller.getRiddleWithId(id);
	}

	/** The next engine started, once the app asked for it (after a download). */
	static EngineActivity nextEngine() throws Exception {
		Activity[] next = new Activity[1];
		AppRun.waitFor(() -> (next[0] = AppRun.startNext()) != null, 20000);
		assertEquals(EngineActivity.class, next[0].getClass());
		AppRun.idle(500);
		return (EngineActivity) next[0];
	}

	/** The server stand-in has version 2 of game 9100 (riddle 20 renamed) until closed. */
	static AutoCloseable serveUpdate() throws Exception {
		Path xml = AppRun.games.resolve("circuit9100/circuit9100.xml");
		String first = Files.readString(xml);
		Files.writeString(xml, first.replace("version=\"1\"", "version=\"2\"").replace("The boat", "The red boat"));
		return () -> Files.writeString(xml, first);
	}

	@Test
	public void progressWithObjectsAndAnswersIsSavedAndLoadedInANewProcess() throws Exception {
		EngineActivity engine = AppRun.playGame(9100);
		assertTrue(solve(engine, "lake").contains("Well done!"));
		AlertDialog reply = type(engine, "car");
		assertTrue(AppRun.texts(reply.getWindow().getDecorView()).contains("No, try again."));
		reply.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// The player opens the map from the bag (which saves).
		engine.getTabHost().setCurrentTabByTag(EngineActivity.BAGTAB);
		AppRun.idle(500);
		ListView bag = ((BagObjectsView) engine.getCurrentlyShownFlipperFragment().flipper.getCurrentView()).bagListView;
		for (int i = 0; i < bag.getCount(); i++) if (((BagObject) bag.getItemAtPosition(i)).title.equals("Old map")) bag.performItemClick(null, i, i);
		AppRun.idle(1000);
		assertTrue(AppRun.texts(engine.getWindow().getDecorView()).contains("The old map of the lake."));
		// Back on the riddle, a second wrong try; leaving the game (the engine paused) saves it.
		engine.getTabHost().setCurrentTabByTag(EngineActivity.RIDDLESTAB);
		AppRun.idle(500);
		type(engine, "car").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(engine);

		AppRun.freshProcess();
		Circuit loaded = Settings.getInstance().loadCircuit(9100, AppRun.app());
		assertTrue(riddle(loaded, 10).controller.isConcluded());
		assertEquals(30, loaded.controller.gold.value);
		assertTrue(inBag(loaded, "Old map"));
		assertTrue(loaded.controller.getObjectWithId(12).controller.isViewed());
		assertFalse(riddle(loaded, 20).controller.isLocked());
		assertFalse(riddle(loaded, 20).controller.isConcluded());
		assertEquals(2, riddle(loaded, 20).answers.get(0).controller.attempts);
	}

	@Test
	public void restartFromTheGameMenuWipesProgress() throws Exception {
		EngineActivity engine = AppRun.playGame(9100);
		solve(engine, "lake");
		GamePageTest.menu(engine, "Restart");
		assertTrue(AppRun.okDialogs().contains("Restarting erases your progress"));
		engine = nextEngine();
		assertTrue(AppRun.texts(engine.getWindow().getDecorView()).contains("The lake"));

		AppRun.freshProcess();
		Circuit loaded = Settings.getInstance().loadCircuit(9100, AppRun.app());
		assertFalse(riddle(loaded, 10).controller.isConcluded());
		assertEquals(20, loaded.controller.gold.value);
		assertFalse(inBag(loaded, "Old map"));
		assertTrue(riddle(loaded, 20).controller.isLocked());
	}

	@Test
	public void anUpdateFoundWhenTheGameResumesKeepsProgress() throws Exception {
		solve(AppRun.playGame(9100), "lake");
		AppRun.portal();
		try (AutoCloseable update = serveUpdate()) {
			PlayingManager.getInstance().launchGame(9100, null, false);
			nextEngine();
			AppRun.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 10000);
			AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(AppRun.texts(offer.getWindow().getDecorView()).contains("An update of this game is available."));
			offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			EngineActivity engine = nextEngine();
			Circuit c = PlayingManager.getInstance().playedCircuit;
			assertEquals(2, c.versionNb);
			assertTrue(riddle(c, 10).controller.isConcluded());
			assertEquals(30, c.controller.gold.value);
			assertTrue(inBag(c, "Old map"));
			// a reward given on a condition is not given again: the update keeps it from the bag
			assertTrue(inBag(c, "Boat key"));
			assertTrue(AppRun.texts(engine.getWindow().getDecorView()).contains("The red boat"));
		}
	}
}
