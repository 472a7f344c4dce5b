package com.oblavan.base.components.riddles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.oblavan.base.AppRun;
import com.oblavan.base.EngineActivity;
import com.oblavan.base.data.RiddleAnswer;
import com.oblavan.base.gamelogic.RiddleAnswerController;

import org.cocos2dx.lib.Cocos2dxGame;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

/** The native mini-games (memory 23, colouring 24, scratch 28, dot linking 29), their game run by the Java stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CocosGamesTest {
	/**
	 * GAMES and NAMES run in step, and index i is also the riddle's answer index i.
	 */
	static final Class<?>[] GAMES = {MemoryAnswerActivity.class, ColouringAnswerActivity.class, ScratchGameAnswerActivity.class, DotLinkingGameAnswerActivity.class};
	static final String[] NAMES = {"Memory", "Colouring", "Scratch", "Dots"};

	/** The game the app asked for; it starts once its view has a size. */
	static Activity started(int i) {
		Activity game = AppRun.startNext();
		assertEquals(GAMES[i], game.getClass());
		AppRun.idle(100);
		return game;
	}

	@Test
	public void aLostGameAnswersWrongAndARetriedWonGameAnswersRight() throws Exception {
		EngineActivity engine = AppRun.playGame(9602);
		RiddleView riddle = AppRun.riddleView(engine);
		// the native games run on ARM only: elsewhere the player is told so and no game starts
		ShadowBuild.setSupportedAbis(new String[] {"x86_64"});
		riddle.answer(0);
		assertNull(AppRun.startNext());
		String shown = AppRun.okDialogs();
		assertTrue(shown, shown.contains("cannot run"));

		ShadowBuild.setSupportedAbis(new String[] {"arm64-v8a"});
		for (int i = 0; i < GAMES.length; i++) {
			RiddleAnswer answer = riddle.riddle.answers.get(i);
			riddle.answer(i);
			Activity game = started(i);
			Cocos2dxGame.lose();
			AppRun.idle(1500);
			assertTrue(NAMES[i], game.isFinishing());
			// the wrong message offers a retry, which starts the game again
			shown = AppRun.okDialogs();
			assertTrue(shown, shown.contains(NAMES[i] + " lost."));
			// The loss counts one attempt but leaves the answer open for a retry.
			assertEquals(1, answer.controller.attempts);
			assertTrue(answer.controller.isOpened());

			// Confirming the wrong message above started the game again.
			game = started(i);
			Cocos2dxGame.win();
			AppRun.idle(1500);
			assertTrue(game.isFinishing());
			shown = AppRun.okDialogs();
			assertTrue(shown, shown.contains(NAMES[i] + " won!"));
			assertEquals(RiddleAnswerController.ANSWER_STATUS_SUCCESS, answer.controller.status);
		}
		assertTrue(riddle.riddle.controller.isConcluded());
	}
}
