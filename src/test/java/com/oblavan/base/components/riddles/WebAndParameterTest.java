/*
 * Plays game 9603's web answer and its two user-parameter answers. The page activity reports its
 * outcome through webResult, which the tests call directly with KO or OK in place of the page's
 * script. The name is typed into an alert dialog and the photo is taken with the overlay camera
 * screen, and the second test then checks that the solved riddle's context page shows both.
 */
package com.oblavan.base.components.riddles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import com.oblavan.base.AppRun;
import com.oblavan.base.EngineActivity;
import com.oblavan.base.components.objects.OverlayCameraObjectActivity;
import com.oblavan.base.data.RiddleAnswer;
import com.oblavan.base.gamelogic.RiddleAnswerController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/** Game 9603: a web page that answers (type 8); the player's name and photo, kept as user parameters (type 15) for the game's pages. */
@RunWith(RobolectricTestRunner.class)
public class WebAndParameterTest {
	@Test
	public void thePageAnswersWrongOnKoAndRightOnOk() throws Exception {
		RiddleView riddle = AppRun.riddleView(AppRun.playGame(9603));
		RiddleAnswer answer = riddle.riddle.answers.get(0);
		riddle.answer(0);
		WebAnswerActivity page = (WebAnswerActivity) AppRun.startNext();
		WebView web = AppRun.find(page.getWindow().getDecorView(), WebView.class);
		// The quiz page is loaded from the game's unpacked files folder.
		assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/circuit9603/files/quiz.html"));
		// KO counts as a wrong answer: one attempt used, the screen closes and the answer stays
		// open for a retry.
		page.webResult("KO");
		assertTrue(page.isFinishing());
		// the wrong message offers a retry, which opens the page again
		String shown = AppRun.okDialogs();
		assertTrue(shown, shown.contains("No, look up."));
		assertEquals(1, answer.controller.attempts);
		assertTrue(answer.controller.isOpened());

		// The retry starts a new WebAnswerActivity, so the finished one is not used again.
		page = (WebAnswerActivity) AppRun.startNext();
		page.webResult("OK");
		assertTrue(page.isFinishing());
		shown = AppRun.okDialogs();
		assertTrue(shown, shown.contains("The sky is blue!"));
		assertEquals(RiddleAnswerController.ANSWER_STATUS_SUCCESS, answer.controller.status);
	}

	@Test
	public void theTypedNameAndTheCameraOverlayPictureAreKeptAndShownInTheAnswerPage() throws Exception {
		EngineActivity engine = AppRun.playGame(9603);
		// The camera permission is granted before answer 2 opens the overlay camera screen.
		shadowOf(AppRun.app()).grantPermissions(Manifest.permission.CAMERA);
		AppRun.riddleView(engine).answer(1);
		AlertDialog entry = ShadowAlertDialog.getLatestAlertDialog();
		// Answer 1 asks for the name in an alert dialog; the positive button keeps the typed text,
		// shown later as Welcome Zoe.
		AppRun.find(entry.getWindow().getDecorView(), EditText.class).setText("Zoe");
		entry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.idle(500);

		AppRun.riddleView(engine).answer(2);
		OverlayCameraObjectActivity camera = (OverlayCameraObjectActivity) AppRun.startNext();
		AppRun.idle(100);
		// Clicking the screen's button takes the shot and closes the screen.
		AppRun.find(camera.getWindow().getDecorView(), Button.class).performClick();
		AppRun.idle(500);
		assertTrue(camera.isFinishing());
		// the shot (the overlay drawn over the camera's picture) is saved in the game's files
		assertTrue(new File(AppRun.app().getFilesDir(), "circuit9603/files/userparam_photo.png").length() > 0);

		RiddleView riddle = AppRun.riddleView(engine);
		// Both parameter answers are over before answer 0 is played, so the page has both values
		// to show.
		assertTrue(riddle.riddle.answers.get(1).controller.isOver() && riddle.riddle.answers.get(2).controller.isOver());

		// once the riddle is solved, its answer page shows them
		riddle.answer(0);
		((WebAnswerActivity) AppRun.startNext()).webResult("OK");
		AppRun.okDialogs();
		// The idle lets the engine switch to the riddle's context view, whose WebView holds the
		// page.
		AppRun.idle(1000);
		String page = AppRun.page(AppRun.find(AppRun.find(engine.getWindow().getDecorView(), RiddleContextView.class), WebView.class));
		// The photo is referenced by a relative file name, the same name it was saved under in
		// circuit9603/files.
		assertTrue(page, page.contains("Welcome Zoe") && page.contains("src=\"userparam_photo.png"));
	}
}
