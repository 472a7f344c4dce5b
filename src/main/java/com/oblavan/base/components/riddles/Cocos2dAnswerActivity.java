/*
 * Runs a riddle answer as a native Cocos2d-x game and keeps the controller of PlayingManager's
 * current answer in step with it. Once onCreate has built the GL view, Runnables posted on that
 * view poll the native side. checkPopup shows native popup text in a dialog and reports when it is
 * closed. checkIdle calls warnIdle when the idle duration crosses a threshold, and checkClose
 * waits out the native remaining delay before saving state and finishing. finish copies the game
 * state and failed attempts into the controller, stops the polls, ends the native game and closes
 * the activity 100 ms later; the back key, the exit action and a matching ANSWER_OVER_INTENT all
 * lead to it.
 */
package com.oblavan.base.components.riddles;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;

import com.oblavan.base.PlayingManager;
import com.oblavan.base.PopupManager;
import com.oblavan.base.Settings;
import com.oblavan.base.gamelogic.RiddleAnswerController;
import com.oblavan.furetutils.ExtendedActivity;
import com.oblavan.furetutils.FuretMisc;
import com.oblavan.furetutils.MeasureUtils;
import com.oblavan.furetutils.components.NavBarView;
import com.oblavan.utils.Debug;

import java.io.File;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxEditText;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class Cocos2dAnswerActivity extends Cocos2dxActivity implements ExtendedActivity.JDPUserActions

{                                                                                              
	static {
	    // The native methods declared below bind to this library, so it is loaded when the class
	    // is initialised, before any of them can run.
	    System.loadLibrary("game");
	}
	
	protected Cocos2dxGLSurfaceView mGLView;
	
	@Override
	public void userActionExit()
	{
		// The quit is reported before finish copies the game state into the controller.
		PlayingManager.getInstance().userQuitAnswer();
		finish();
	}

	/**
	 * Static guard to call before starting this activity: when canLaunch rejects the CPU, it shows
	 * a hardware warning over the engine activity, reports the answer as quit and returns false;
	 * otherwise it returns true with no side effects.
	 */
	public static boolean checkCanLaunch()
	{
		if (!canLaunch())
		{
			AlertDialog.Builder b=new AlertDialog.Builder(PlayingManager.getInstance().engineActivity);
			b.setTitle("");
			b.setMessage(Settings.getString("jdp_WarningRAHardware"));
			b.setPositiveButton(Settings.getString("jdp_OK"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			b.show();
			PlayingManager.getInstance().userQuitAnswer();
			return false;
		}
		
		return true;
	}
	
	protected static boolean canLaunch() {
		return FuretMisc.isCpuArm();
	}
	
	@Override 
	protected void onCreate(Bundle savedInstanceState)
	{ 	
		super.onCreate(savedInstanceState);

		// Listens for ANSWER_OVER_INTENT from creation on; the receiver is unregistered in
		// onDestroy.
		registerReceiver();
		super.setPackageName(getApplication().getPackageName());

		
		setContentView(Settings.getLayoutId("jdp_fullcocos2dx"));

		
		mGLView = (Cocos2dxGLSurfaceView) findViewById(Settings.getResourceId("cocos2dx_gl_surfaceview"));
		mGLView.setCocos2dxStarter(this);
		mGLView.setTextField((Cocos2dxEditText) findViewById(Settings.getResourceId("cocos2dx_textfield")) );
		// Both polls first run one second after creation and then reschedule themselves every 500
		// ms.
		mGLView.postDelayed(checkPopupRunnable, 1000);
		mGLView.postDelayed(checkIdleRunnable, 1000);
	}

	@Override
	protected void registerReceiver() {
		super.registerReceiver();
		registerReceiver(receiver,new IntentFilter("com.oblavan.base.ANSWER_OVER_INTENT"));
    }

	@Override
	public void initNavBar(NavBarView rootNavBar)
	{	
		super.initNavBar(rootNavBar);
		Settings.initEngineNavBar(rootNavBar);
		rootNavBar.hideMenuButton();
		updateNavbarAnswerHelpButton(rootNavBar);
	}
	
	//////////////////// cocos2dx callbacks
	@Override
	public void cocos2dxInit(int width, int height) {
		super.cocos2dxInit(width, height);
		Debug.log("JDP_COCOS2DX", "cocos2dxInit w=" + width + " h=" + height);
	}

	//////////////////// Methods to override by modules
	
	// Path of the files directory, ending with its separator
	protected String getImageBasePathStr() {
		// Builds the path of a placeholder name and cuts its 9 characters, e.g.
		// "/x/files/dummy.txt" becomes "/x/files/".
		File f = PlayingManager.getInstance().getFilesDirectory("dummy.txt");
		String str = f.getPath();
		
		return str.substring(0,str.length() - 9); // strip "dummy.txt"
	}
	
	protected String getStateStr() {
		String scoreStr = PlayingManager.getInstance().currentAnswer.controller.state;
		// A null controller state is passed to the game as an empty string.
		return scoreStr == null ? "" : scoreStr;
	}

	protected String getJsonStr() {
		// The first correct answer is handed to the game as its JSON; the list must hold at least
		// one entry or get(0) throws.
		return PlayingManager.getInstance().currentAnswer.correctAnswers.get(0);
	}
	
	@Override
	protected void onPause()
	{
	    super.onPause();
	    mGLView.onPause();
	}
	
	@Override
	protected void onResume()
	{
	    super.onResume();
	    mGLView.onResume();
	}
	
	@Override
	protected void onDestroy()
	{
		// The receiver and all three Runnables are removed before super.onDestroy, so nothing
		// stays queued on the view.
		unregisterReceiver(receiver);
		mGLView.removeCallbacks(checkCloseRunnable);
		mGLView.removeCallbacks(checkPopupRunnable);
		mGLView.removeCallbacks(checkIdleRunnable);
		super.onDestroy();
	}
	
	// A positive native result is a win, a negative one a wrong answer
	protected boolean checkWin() {
		
		// Only an opened controller records a result, and a zero from nativeGetWin records
		// nothing. The method always returns false, so checkClose always goes on to finish.
		if (PlayingManager.getInstance().currentAnswer.controller.isOpened()) {
			if (nativeGetWin() > 0) {
				PlayingManager.getInstance().currentAnswer.controller.rightAnswer(true, false, -1);
			} else if (nativeGetWin() < 0) {
				PlayingManager.getInstance().currentAnswer.controller.wrongAnswer(null, RiddleAnswerController.WrongUserInterfaceType.POPUP_RETRY, -1, null);										
			}
		}
		return false;
	}
	
	protected String getStateFromGame(boolean endOfGame) {
		return nativeGetState();
	}

	private static native void nativeEnd();

	protected static native int nativeGetRemainingAttempts();
	protected static native int nativeGetFailedAttempts();
	protected static native int nativeGetMaxFails();
	protected static native int nativeGetWin();
	protected static native String nativeGetPopupTxt();
	protected static native void nativePopupOver(int choice);
	private static native int nativeOverRemaining();
	private static native String nativeGetState();
	private static native int nativeSaveImage(String fileName);
	private static native int nativeGetIdleDuration();
	
	/**
	 * Set by the first finish call, so later calls, such as a back key after an over intent,
	 * return at once and the native game is ended only once.
	 */
	boolean _finishPending=false;
	
	@Override
	public void finish() {
		if (_finishPending) return;
		
		mGLView.ending = true;
		
		_finishPending=true;
		// The state is read from the native game before nativeEnd, while the game still holds it.
		updateGameState();
		mGLView.removeCallbacks(checkCloseRunnable);
		mGLView.removeCallbacks(checkPopupRunnable);
		mGLView.removeCallbacks(checkIdleRunnable);
		Cocos2dAnswerActivity.nativeEnd();
		// The real Activity.finish runs 100 ms after nativeEnd, through the view's message queue.
		mGLView.postDelayed(
				new Runnable() {
		
					@Override
					public void run() {
						Cocos2dAnswerActivity.super.finish();						
					}
		
				}, 100
		);
	}
	
	protected void warnIdle() {}
	
	protected int lastIdleDuration=0;
	
	protected void checkIdle() {
		int duration = nativeGetIdleDuration();
		// A negative reading returns before rescheduling, which stops the idle polling.
		if (duration<0) return;
		
		// A smaller reading means the idle time restarted, so the warning is armed again.
		if (duration<lastIdleDuration) lastIdleDuration=0;
		
		// Warns once per crossing of 3000000. Readings of 2900000 and then 3100000 warn and store
		// 3100000. A later 3600000 does not warn, because the stored value is no longer below the
		// threshold, until a drop resets it.
		if (lastIdleDuration<3000000&&duration>3000000) {
			lastIdleDuration=duration;
			warnIdle();
		}
		
		mGLView.postDelayed(checkIdleRunnable,500);
	}
	
	protected Runnable checkIdleRunnable=new Runnable() {

		@Override
		public void run() {
			checkIdle();
		}
		
	};
	
	protected void checkPopup() {
		
		String txt = nativeGetPopupTxt();
		
		// Empty text means there is no popup, and polling simply continues.
		if (txt.length()>0) {
			
			// "NULL" returns before the reschedule, which ends popup polling.
			if (txt.equals("NULL")) return;
			
			// "EMPTY" acknowledges at once without a dialog; any other text goes into a
			// non-cancelable dialog whose button acknowledges it.
			if (txt.equals("EMPTY")) popupOver();
			else
				PopupManager.getInstance().info(this, "", txt, null, 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							popupOver();						
						}
				}).setCancelable(false);
		}
		
		mGLView.postDelayed(checkPopupRunnable,500);
	}
	
	protected void popupOver()
	{
		// Reports the popup closed with choice 0.
		nativePopupOver(0);
	}
	
	protected Runnable checkPopupRunnable=new Runnable() {

		@Override
		public void run() {
			checkPopup();
		}
		
	};



	protected void updateGameState() {
		String res = getStateFromGame(true);
		// Stores the native state and the failed attempt count on the current answer's controller,
		// where getStateStr reads the state back.
		PlayingManager.getInstance().currentAnswer.controller.state = res;
		PlayingManager.getInstance().currentAnswer.controller.insideAttempts = nativeGetFailedAttempts();
	}
	
	protected void checkClose() {
				
		// A positive delay is divided by 1000 for postDelayed, so 250000 waits 250 ms before
		// checking again. Zero or less saves the state and finishes.
		int delay = nativeOverRemaining();
		if (delay<=0)
		{
			updateGameState();
			if (!checkWin()) finish();
		}
		else
		{
			mGLView.postDelayed(checkCloseRunnable,(long)(delay/1000.0f));
		}
	}
	
	protected Runnable checkCloseRunnable=new Runnable() {

		@Override
		public void run() {
			checkClose();
		}
		
	};
		
	
	@Override
	public void event(String action, Intent intent) {
		if (action.equals("com.oblavan.base.ANSWER_OVER_INTENT")) {
			// Only an intent whose paramInt0 matches the current answer's ID closes this screen;
			// intents for other answers are ignored.
			if (intent.getExtras()!=null && intent.getExtras().getInt("paramInt0") == PlayingManager.getInstance().currentAnswer.ID) {
					 finish();
			}
		} else super.event(action,intent); 		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {		
		// Back leaves through the same path as the exit action, and the key is consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			userActionExit();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	public Bitmap saveImage(String fileName) {

		// A positive native result means the file was written. The file is decoded with the device
		// density as its density, deleted, and the bitmap returned. Any other result, or a missing
		// file, gives null.
		int res = nativeSaveImage(fileName);
		if (res>0) {
			File f = PlayingManager.getInstance().getFilesDirectory(fileName);
			String path = f.getPath();
			f = new File(path);
			if (f.exists()) {
				// load Bitmap from file
				BitmapFactory.Options bo = new BitmapFactory.Options();
				bo.inDensity = MeasureUtils.densityDpi();
				Bitmap imgBmp  = BitmapFactory.decodeFile(path, bo);
				// Remove the screenshot file
				f.delete();	
				return imgBmp;
			}
		}
		return null;
	}
	
}
