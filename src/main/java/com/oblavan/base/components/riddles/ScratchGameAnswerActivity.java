package com.oblavan.base.components.riddles;

import com.oblavan.base.data.RiddleAnswer;

/**
 * Answer type 28: the scratch game (scratch the card to reveal the picture), a module of the native mini-games
 * (Cocos2dAnswerActivity); once the game has started, it polls for the game's end.
 */
public class ScratchGameAnswerActivity extends Cocos2dAnswerActivity {

	public static void launch(RiddleAnswer currentAnswer) {
		// When checkCanLaunch refuses, no screen opens.
		if (checkCanLaunch())
			BaseAnswerActivity.start(ScratchGameAnswerActivity.class, currentAnswer, null);
	}

	@Override
	public void cocos2dxInit(int width, int height) {
		super.cocos2dxInit(width, height);
		// The end checks begin one second after the base has set up the game view.
		mGLView.postDelayed(checkCloseRunnable, 1000);
	}
}
