package com.oblavan.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.WebView;
import android.widget.EditText;

import com.oblavan.base.components.riddles.EmbeddedQcmAnswerActivity;
import com.oblavan.base.components.riddles.RiddleJavascriptInterface;
import com.oblavan.base.components.riddles.RiddleView;
import com.oblavan.base.data.CircuitRiddle;
import com.oblavan.furetutils.components.EmbeddedQcmView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Answering riddles of game 9301 as the player does: typed text, a choice in the list dialog,
 * the embedded QCM (inline in the page, and on its own screen when the app has a QCM style), a chain.
 */
@RunWith(RobolectricTestRunner.class)
public class RiddleAnswerTest {
	/** Opens that riddle as the riddles menu does; returns its page. */
	static RiddleView open(EngineActivity engine, int id) {
		// The riddle is looked up in the played game, so the game must already be running; the
		// title assert fails if the flip shows some other riddle.
		CircuitRiddle r = PlayingManager.getInstance().playedCircuit.controller.getRiddleWithId(id);
		engine.showRiddleAnimatedCurrentFlipper(r);
		// The flip is animated; one second of idle lets it settle before the page is read.
		AppRun.idle(1000);
		RiddleView v = AppRun.riddleView(engine);
		assertTrue(AppRun.texts(v).contains(r.title));
		return v;
	}

	/**
	 * The tests read these names as jdp_play for still open, jdp_done for solved and jdp_donebut
	 * for concluded without success.
	 */
	static String status(int id) {
		return PlayingManager.getInstance().playedCircuit.controller.getRiddleWithId(id).controller.getStatusImagePath(false);
	}

	/**
	 * Every helper acts on the newest dialog, so a click that opens a dialog must come before the
	 * next helper call.
	 */
	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String text(AlertDialog d) {
		return AppRun.texts(d.getWindow().getDecorView());
	}

	/**
	 * Fills the only text field of the newest dialog and confirms it, so the answer entry must be
	 * that dialog.
	 */
	static void type(String answer) {
		AlertDialog entry = dialog();
		AppRun.find(entry.getWindow().getDecorView(), EditText.class).setText(answer);
		entry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.idle(1000);
	}

	static void press(int button) {
		dialog().getButton(button).performClick();
		AppRun.idle(1000);
	}

	/** Waits for the riddle's conclusion to run (it goes through a timer thread). */
	static void concluded(int id) throws InterruptedException {
		CircuitRiddle r = PlayingManager.getInstance().playedCircuit.controller.getRiddleWithId(id);
		// Conclusion runs on a timer thread: polls up to 5 s for it, then idles so the dialogs it
		// opens get shown.
		AppRun.waitFor(() -> PlayingManager.getInstance().playedCircuit.controller.lastConcludedRiddle == r, 5000);
		AppRun.idle(1000);
	}

	@Test
	public void textAnswerCountsAWrongTryThenIgnoresCaseAccentsAndSpaces() throws Exception {
		EngineActivity engine = AppRun.playGame(9301);
		open(engine, 10).answer(0);
		AppRun.idle(1000);
		assertTrue(text(dialog()).contains("Type your answer (2 attempts left)"));
		type("mairie");
		assertTrue(text(dialog()).contains("No, not that one."));
		assertEquals("jdp_play", status(10));
		press(DialogInterface.BUTTON_POSITIVE); // try again: the entry comes back with one try less
		assertTrue(text(dialog()).contains("Type your answer (1 attempt left)"));
		// Case and surrounding spaces differ from the expected answer, yet it counts as right.
		type("  hotel DE VILLE ");
		assertTrue(text(dialog()).contains("Well done!"));
		press(DialogInterface.BUTTON_POSITIVE);
		concluded(10);
		assertEquals("jdp_done", status(10));
	}

	@Test
	public void listChoiceShowsTheChosenItemsMessageAndTheLastWrongTryFailsTheRiddle() throws Exception {
		EngineActivity engine = AppRun.playGame(9301);
		open(engine, 20).answer(0);
		AppRun.idle(1000);
		// Items are clicked by list index; 0 is the Loire choice.
		shadowOf(dialog()).clickOnItem(0);
		AppRun.idle(1000);
		assertTrue(text(dialog()).contains("No, the Loire is further south."));
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("jdp_play", status(20));
		shadowOf(dialog()).clickOnItem(2); // the list came back; last try
		AppRun.idle(1000);
		assertTrue(text(dialog()).contains("No, the Rhone flows to the sea at Marseille."));
		// With no try left, the wrong message offers no retry.
		assertFalse(text(dialog()).contains("Try again"));
		// Confirms every dialog still open; the conclusion only starts after that.
		AppRun.okDialogs();
		concluded(20);
		assertEquals("jdp_donebut", status(20));
	}

	@Test
	public void embeddedQcmInThePageAndOnItsOwnScreen() throws Exception {
		EngineActivity engine = AppRun.playGame(9301);
		// With a QCM style in the app, a choice riddle opens the QCM screen instead of a list.
		Settings.getInstance()._embeddedQcmCss = ".qcmwidget a { display: block; }";
		open(engine, 20).answer(0);
		Activity qcm = AppRun.startNext();
		assertEquals(EmbeddedQcmAnswerActivity.class, qcm.getClass());
		WebView qcmWeb = AppRun.find(AppRun.find(qcm.getWindow().getDecorView(), EmbeddedQcmView.class), WebView.class);
		assertTrue(AppRun.page(qcmWeb).contains("Choose (2 attempts left)"));
		((EmbeddedQcmView.JavascriptInterface) shadowOf(qcmWeb).getJavascriptInterface("JeuDePiste")).answerQCM(0);
		AppRun.idle(1000);
		assertTrue(text(dialog()).contains("No, the Loire is further south."));
		press(DialogInterface.BUTTON_POSITIVE); // try again: the screen shows the choices again, with one try less
		// Found again rather than reused: the retried screen may hold a new web view.
		qcmWeb = AppRun.find(qcm.getWindow().getDecorView(), WebView.class);
		assertTrue(AppRun.page(qcmWeb).contains("Choose (1 attempt left)"));
		((EmbeddedQcmView.JavascriptInterface) shadowOf(qcmWeb).getJavascriptInterface("JeuDePiste")).answerQCM(1);
		AppRun.idle(1000);
		assertTrue(text(dialog()).contains("Right, the Seine!"));
		press(DialogInterface.BUTTON_POSITIVE);
		// Confirming the right answer closes the QCM screen.
		assertTrue(qcm.isFinishing());
		concluded(20);
		assertEquals("jdp_done", status(20));

		// Type 25: the choices are links in the riddle page, which call the page's bridge.
		RiddleView page = open(engine, 30);
		WebView web = AppRun.find(page, WebView.class);
		// Each link passes two numbers; the second is the choice index (1 is Mediterranean), and
		// the first is 0 in every call here.
		assertTrue(AppRun.page(web).contains("JeuDePiste.answerQCM(0,1);\">Mediterranean</a>"));
		RiddleJavascriptInterface bridge = (RiddleJavascriptInterface) shadowOf(web).getJavascriptInterface("JeuDePiste");
		bridge.answerQCM(0, 0);
		AppRun.idle(1000);
		assertTrue(text(dialog()).contains("No, much too far north."));
		press(DialogInterface.BUTTON_POSITIVE); // try again: the choices stay in the page, no list opens
		// The newest dialog is the dismissed message: nothing new opened.
		assertFalse(dialog().isShowing());
		assertEquals("jdp_play", status(30));
		bridge.answerQCM(0, 1);
		AppRun.idle(1000);
		// okDialogs also returns the texts it confirmed, so the success message is checked there.
		assertTrue(AppRun.okDialogs().contains("Yes, the Mediterranean."));
		concluded(30);
		assertEquals("jdp_done", status(30));
	}

	@Test
	public void aChainWithNoTryLeftEndsAtItsFirstWrongAnswer() throws Exception {
		EngineActivity engine = AppRun.playGame(9301);
		open(engine, 40).answer(0);
		AppRun.idle(1000);
		assertTrue(text(dialog()).contains("The oldest bridge"));
		type("Pont Marie");
		// the chain's one try is spent: it does not go on to the next answer
		String shown = AppRun.okDialogs();
		// The failure message is passed first so a failed assert shows what was on screen.
		assertTrue(shown, shown.contains("No, the Pont Neuf.") && !shown.contains("The bridge of arts"));
		concluded(40);
		assertEquals("jdp_donebut", status(40));
	}
}
