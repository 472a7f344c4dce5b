/*
 * Plays game 9302 through the engine under Robolectric, opening riddles and working their dialogs
 * with the answer helpers imported from RiddleAnswerTest. Each test starts the game afresh with
 * AppRun.playGame and reads the results from the played circuit's controller: gold, bag objects,
 * riddle statuses and completion. The three tests cover three paths: a right answer with its
 * rewards and context page, buying tips and skipping from the help menu, and a countdown that
 * fails the last riddle and ends the game.
 */
package com.oblavan.base;

import static com.oblavan.base.RiddleAnswerTest.concluded;
import static com.oblavan.base.RiddleAnswerTest.dialog;
import static com.oblavan.base.RiddleAnswerTest.open;
import static com.oblavan.base.RiddleAnswerTest.press;
import static com.oblavan.base.RiddleAnswerTest.status;
import static com.oblavan.base.RiddleAnswerTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;

import com.oblavan.base.components.riddles.RiddleContextJavascriptInterface;
import com.oblavan.base.components.riddles.RiddleContextView;
import com.oblavan.base.data.BagObject;
import com.oblavan.base.gamelogic.CircuitController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * What happens around an answer in game 9302: rewards, the context page and the next riddle; the
 * help menu (tips bought with gold, skip); a countdown running out; the end of the game.
 */
@RunWith(RobolectricTestRunner.class)
public class RiddleFlowTest {
	/**
	 * Reads the controller of whatever circuit the PlayingManager singleton plays now, so it
	 * follows the game the latest playGame started.
	 */
	static CircuitController game() {
		return PlayingManager.getInstance().playedCircuit.controller;
	}

	/**
	 * Linear scan of the bag by exact, case-sensitive title; an empty bag gives false.
	 */
	static boolean inBag(String title) {
		for (BagObject o : game().bagObjects)
			if (o.title.equals(title)) return true;
		return false;
	}

	/**
	 * The view the engine's shown flipper fragment displays right now; the tests use it to see the
	 * context page and the riddle that follows it.
	 */
	static View current(EngineActivity engine) {
		return engine.getCurrentlyShownFlipperFragment().flipper.getCurrentView();
	}

	@Test
	public void rewardsThenTheContextPageThenTheNextRiddle() throws Exception {
		EngineActivity engine = AppRun.playGame(9302);
		open(engine, 10).answer(0);
		concluded(10);
		assertTrue(text(dialog()).contains("You win 5 gold coins. You win an object."));
		press(DialogInterface.BUTTON_POSITIVE);
		// 15 is the 5 coins won on top of the 10 the game starts with; the tip test below buys
		// from the same 10 and is left with 6.
		assertEquals(15, game().gold.value);
		assertTrue(inBag("Old map"));
		assertEquals("jdp_done", status(10));

		RiddleContextView context = (RiddleContextView) current(engine);
		WebView web = AppRun.find(context, WebView.class);
		assertTrue(AppRun.page(web).contains("The gate was built in 1660."));
		assertTrue(AppRun.page(web).contains("Next riddle"));
		((RiddleContextJavascriptInterface) shadowOf(web).getJavascriptInterface("JeuDePiste")).next();
		// Calling next() on the interface registered as JeuDePiste does what the page's Next
		// riddle link does; the idle gives the flipper time to show the new riddle.
		AppRun.idle(1000);
		assertTrue(AppRun.texts(current(engine)).contains("How deep is the well?"));
	}

	@Test
	public void helpSellsTipsForGoldAndSkipsOnlyARiddleThatIsNotCompulsory() throws Exception {
		EngineActivity engine = AppRun.playGame(9302);
		open(engine, 10).answer(-3);
		AppRun.idle(1000);
		// Riddle 10 has no Skip entry in its help menu, so item 0 there is the tip.
		assertFalse(text(dialog()).contains("Skip"));
		shadowOf(dialog()).clickOnItem(0); // buy a tip
		AppRun.idle(1000);
		assertTrue(text(dialog()).contains("Buy \"Hint\" for 4 gold coins?"));
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(text(dialog()).contains("Tip bought."));
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(6, game().gold.value);
		assertTrue(inBag("Hint"));

		open(engine, 10).answer(-3); // the next tip costs more than the player has
		AppRun.idle(1000);
		shadowOf(dialog()).clickOnItem(0);
		AppRun.idle(1000);
		assertTrue(text(dialog()).contains("You need more gold coins."));
		press(DialogInterface.BUTTON_POSITIVE);
		// A refused purchase leaves both the gold and the bag unchanged.
		assertEquals(6, game().gold.value);
		assertFalse(inBag("Big hint"));

		open(engine, 20).answer(-3);
		AppRun.idle(1000);
		// Riddle 20 offers Skip, and item 0 of its menu is then the skip.
		assertTrue(text(dialog()).contains("Skip"));
		shadowOf(dialog()).clickOnItem(0);
		AppRun.idle(1000);
		assertTrue(text(dialog()).contains("Skip this riddle?"));
		press(DialogInterface.BUTTON_POSITIVE);
		concluded(20);
		// A skipped riddle ends as jdp_donebut, not as the jdp_done of a right answer, and the
		// flipper moves on to the next riddle.
		assertEquals("jdp_donebut", status(20));
		assertTrue(AppRun.texts(current(engine)).contains("Quick, what time is it?"));
	}

	@Test
	public void countdownRunsOutFailsTheRiddleAndTheGameEndsWithTheRatingPrompt() throws Exception {
		EngineActivity engine = AppRun.playGame(9302);
		open(engine, 30);
		assertEquals("jdp_play", status(30));
		// The countdown counts real time (1 s here); the page checks it every 100 ms.
		AppRun.waitFor(() -> {
			// Each poll idles 100 ms to match the page's check interval; the 5 s cap leaves room
			// over the 1 s countdown.
			AppRun.idle(100);
			return game().getRiddleWithId(30).controller.isConcluded();
		}, 5000);
		concluded(30);
		// Running out of time gives the same jdp_donebut as a skip, and concluding riddle 30 also
		// marks the game completed.
		assertEquals("jdp_donebut", status(30));
		assertTrue(game().playedCompleted);
		assertTrue(text(dialog()).contains("Congratulations, you have finished the game!"));
		press(DialogInterface.BUTTON_POSITIVE); // then the invitation to rate the app
		assertTrue(AppRun.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Please rate it."));
		((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Lets the negative button's handling run before the engine is checked.
		AppRun.idle(1000);
		assertTrue(engine.isFinishing()); // declining the rating leaves the game
		AppRun.freshProcess(); // the finished game is saved as such
		// In the new process the circuit is read back from storage, so this flag comes from the
		// save and not from the controller used above.
		assertTrue(Settings.getInstance().loadCircuit(9302, AppRun.app()).controller.playedCompleted);
	}
}
