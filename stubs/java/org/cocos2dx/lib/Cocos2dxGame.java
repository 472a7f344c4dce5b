// Stand-in for the native game library ("game") that the cocos2d-x answer activity loads: the running game's state,
// kept in Java. Each of the activity's native methods has its answer here (nativeGetWin -> getWin, ...); a mini-game
// reports through win(), lose(), failedAttempt(), popup() and setState().
package org.cocos2dx.lib;

import android.os.SystemClock;

import java.util.ArrayDeque;

public class Cocos2dxGame {
	private static int win = 0;
	private static String state = "";
	private static int failedAttempts = 0;
	private static int maxFails = 0;
	private static final ArrayDeque<String> popups = new ArrayDeque<String>();
	private static boolean popupShown = false;
	private static boolean ended = false;
	private static long lastInput = 0;

	static void start() {
		win = 0;
		failedAttempts = 0;
		popups.clear();
		popupShown = false;
		ended = false;
		input();
	}

	// what the game reports

	public static void win() {
		win = 1;
	}

	public static void lose() {
		win = -1;
	}

	public static void failedAttempt() {
		failedAttempts++;
	}
	public static void setState(String gameState) {
		state = gameState;
	}

	public static void popup(String text) {
		popups.add(text);
	}

	/** The player touched the game. */
	static void input() {
		lastInput = SystemClock.uptimeMillis();
	}

	// what the native methods answer

	/** >0 won, <0 lost, 0 still playing. */
	public static int getWin() {
		return win;
	}

	public static String getState() {
		return state;
	}

	public static int getFailedAttempts() {
		return failedAttempts;
	}

	public static int getMaxFails() {
		return maxFails;
	}

	/** -1 when there is no limit. */
	public static int getRemainingAttempts() {
		return maxFails > 0 ? Math.max(0, maxFails - failedAttempts) : -1;
	}

	/** One popup at a time: "" while none is due or one shows, "NULL" once the game has ended. */
	public static String getPopupTxt() {
		if (ended)
			return "NULL";
		if (popupShown || popups.isEmpty())
			return "";
		popupShown = true;
		return popups.poll();
	}

	/** The popup was closed (with the given choice): the next one may show. */
	public static void popupOver(int choice) {
		popupShown = false;
	}

	/** Microseconds before the activity checks again; 0 once the game is won, lost or ended. */
	public static int overRemaining() {
		return win != 0 || ended ? 0 : 500000;
	}

	/** Nothing is drawn here, so there is no screenshot to save: 0 (failure). */
	public static int saveImage(String fileName) {
		return 0;
	}

	/** Microseconds since the player's last touch; -1 once the game has ended. */
	public static int getIdleDuration() {
		return ended ? -1 : (int) Math.min(Integer.MAX_VALUE, (SystemClock.uptimeMillis() - lastInput) * 1000);
	}

	public static void end() {
		ended = true;
	}
}
