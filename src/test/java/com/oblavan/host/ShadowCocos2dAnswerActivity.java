/*
 * Replaces each static native method of Cocos2dAnswerActivity with a call to the static
 * Cocos2dxGame method of matching meaning, passing arguments and results through unchanged. The
 * shadow keeps no fields, so every answer depends only on what Cocos2dxGame returns at the moment
 * of the call.
 */
package com.oblavan.host;

import com.oblavan.base.components.riddles.Cocos2dAnswerActivity;

import org.cocos2dx.lib.Cocos2dxGame;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** The native game library cannot load in the host: each native method of the mini-games' activity asks the Java stand-in game instead. */
@Implements(Cocos2dAnswerActivity.class)
public class ShadowCocos2dAnswerActivity extends ShadowActivity {
	/**
	 * Robolectric routes the activity's calls here by matching method name and signature, so each
	 * method must stay static with the same parameters and return type as its native counterpart.
	 */
	@Implementation
	protected static void nativeEnd() {
		Cocos2dxGame.end();
	}

	@Implementation
	protected static int nativeGetRemainingAttempts() {
		return Cocos2dxGame.getRemainingAttempts();
	}

	@Implementation
	protected static int nativeGetFailedAttempts() {
		return Cocos2dxGame.getFailedAttempts();
	}

	@Implementation
	protected static int nativeGetMaxFails() {
		return Cocos2dxGame.getMaxFails();
	}

	@Implementation
	protected static int nativeGetWin() {
		return Cocos2dxGame.getWin();
	}

	@Implementation
	protected static String nativeGetPopupTxt() {
		return Cocos2dxGame.getPopupTxt();
	}

	@Implementation
	protected static void nativePopupOver(int choice) {
		Cocos2dxGame.popupOver(choice);
	}

	@Implementation
	protected static int nativeOverRemaining() {
		return Cocos2dxGame.overRemaining();
	}

	@Implementation
	protected static String nativeGetState() {
		return Cocos2dxGame.getState();
	}

	@Implementation
	protected static int nativeSaveImage(String fileName) {
		return Cocos2dxGame.saveImage(fileName);
	}

	@Implementation
	protected static int nativeGetIdleDuration() {
		return Cocos2dxGame.getIdleDuration();
	}
}
