package com.oblavan.base.components.riddles;

import com.oblavan.base.data.RiddleAnswer;

/**
 * Answer type 24: the colouring game, a module of the native mini-games
 * (Cocos2dAnswerActivity); once the game has started, it polls for the game's end.
 */
public class ColouringAnswerActivity extends Cocos2dAnswerActivity {

	public static void launch(RiddleAnswer currentAnswer) {
		if (checkCanLaunch())
			BaseAnswerActivity.start(ColouringAnswerActivity.class, currentAnswer, null);
	}

	@Override
	public void cocos2dxInit(int width, int height) {
		super.cocos2dxInit(width, height);
		// The check for the game's end starts one second after the native view is set up, once the
		// game has started.
		mGLView.postDelayed(checkCloseRunnable, 1000);
	}
}
