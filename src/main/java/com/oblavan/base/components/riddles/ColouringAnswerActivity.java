package com.oblavan.base.components.riddles;

import com.oblavan.base.PlayingManager;
import com.oblavan.base.data.RiddleAnswer;

/**
 * Answer type 24: the colouring game, a module of the native mini-games
 * (Cocos2dAnswerActivity); once the game has started, it polls for the game's end.
 * A colouring has no wrong result: once the player has finished, it is right.
 */
public class ColouringAnswerActivity extends Cocos2dAnswerActivity {

	public static void launch(RiddleAnswer currentAnswer) {
		if (checkCanLaunch())
			BaseAnswerActivity.start(ColouringAnswerActivity.class, currentAnswer, null);
	}

	@Override
	public void cocos2dxInit(int width, int height) {
		super.cocos2dxInit(width, height);
		mGLView.postDelayed(checkCloseRunnable, 1000);
	}

	@Override
	protected boolean checkWin() {
		if (PlayingManager.getInstance().currentAnswer.controller.isOpened())
			PlayingManager.getInstance().currentAnswer.controller.rightAnswer(true, false, -1);
		return false;
	}
}
