package com.oblavan.base.components.riddles;

import com.oblavan.base.data.RiddleAnswer;

/**
 * Answer type 23: the memory game (find the pairs), a module of the native mini-games
 * (Cocos2dAnswerActivity); once the game has started, it polls for the game's end.
 */
public class MemoryAnswerActivity extends Cocos2dAnswerActivity {

	public static void launch(RiddleAnswer currentAnswer) {
		// When checkCanLaunch refuses, no screen opens.
		if (checkCanLaunch())
			BaseAnswerActivity.start(MemoryAnswerActivity.class, currentAnswer, null);
	}

	@Override
	public void cocos2dxInit(int width, int height) {
		super.cocos2dxInit(width, height);
		// The end checks begin one second after the base has set up the game view.
		mGLView.postDelayed(checkCloseRunnable, 1000);
	}
}
