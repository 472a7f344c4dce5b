/*
 * Hosts a simple clickable-image answer and shows the player's remaining lives in the nav bar. The
 * image view reports lives through remainingLives, which may arrive before initNavBar has supplied
 * the bar. In that case the count is parked in _toBeProcessedRemainingLives and replayed once the
 * bar exists. The activity closes when the riddle or this answer is over, quits the answer through
 * PlayingManager on back or exit, and saves progress on destroy.
 */
package com.oblavan.base.components.riddles;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.FrameLayout;

import com.oblavan.base.ActivityReceiver;
import com.oblavan.base.ApplicationNotifiable;
import com.oblavan.base.JDPActivity;
import com.oblavan.base.ParamsManager;
import com.oblavan.base.PlayingManager;
import com.oblavan.base.Settings;
import com.oblavan.base.components.imagezoom.TouchImageViewDelegate;
import com.oblavan.base.data.RiddleAnswer;
import com.oblavan.furetutils.ExtendedActivity;
import com.oblavan.furetutils.components.ImageAndMiddleLegendView;
import com.oblavan.furetutils.components.NavBarView;
import com.oblavan.utils.GUIUtils;
import com.oblavan.utils.JDPEventLogger;

public class ClickableSimpleImageAnswerActivity extends JDPActivity implements ApplicationNotifiable, TouchImageViewDelegate, ExtendedActivity.JDPUserActions, ClickableSimpleImageView.ClickableSimpleImageViewDelegate {

	ClickableSimpleImageView clickableImageView;
	FrameLayout layout;
	protected ActivityReceiver receiver;
	ImageAndMiddleLegendView remainingLivesView = null;
	NavBarView navBar = null;
	/**
	 * Pending lives count; -1 means none is waiting for the nav bar.
	 */
	int _toBeProcessedRemainingLives = -1;

	@Override
	public void userActionExit() {
		
		// This must stop currently playing riddle (because user quits voluntarily without resolving riddle)
		PlayingManager.getInstance().userQuitAnswer();
		
    	finish();
	}
	
	// ClickableSimpleImageViewDelegate
	public void remainingLives(int nb) {
	
		// Nothing is shown when the parameter turns the display off or when the count is negative.
		if (ParamsManager.getInstance().SHOW_REMAINING_LIVES_WHEN_POSSIBLE() == false) {
			return;
		}
		
		if (nb < 0) {
			return;
		}
		
		if (navBar != null) {
			// The lives view is created and added to the right side of the nav bar only once;
			// later calls just change its text, e.g. 3 becomes "3". Clearing the pending value
			// keeps an already shown count from being replayed.
			_toBeProcessedRemainingLives = -1;
			if (remainingLivesView == null) {
				remainingLivesView = GUIUtils.getRemaingLivesView(this);
				navBar.addViewOnTheRight(remainingLivesView, -666, -666, 0, 0, false);
			}
			remainingLivesView.setLegendText("" + nb);
		}
		else {
			// keep it until the nav bar is ready
			_toBeProcessedRemainingLives = nb;
		}
	}
	
	/**
	 * The answer is stored in PlayingManager before starting because onCreate reads it from there;
	 * the logged event carries the answer ID.
	 */
	public static void launch(RiddleAnswer currentAnswer) {
		
		Intent anIntent = new Intent();
		anIntent.setClass(PlayingManager.getInstance().engineActivity, ClickableSimpleImageAnswerActivity.class);
		PlayingManager.getInstance().currentAnswer = currentAnswer;

		String activityStart = "Start ClickableSimpleImageAnswer " + currentAnswer.ID;
		JDPEventLogger.getInstance().addEvent(activityStart);

		PlayingManager.getInstance().engineActivity.startActivity(anIntent);
	}

	
	@Override
	public void initNavBar(NavBarView navBar) {
		super.initNavBar(navBar);
		// navBar is assigned before the pending count is replayed, so the replay takes the nav-bar
		// branch of remainingLives.
		this.navBar = navBar;
		Settings.initEngineNavBar(navBar);
		navBar.hideMenuButton();
		updateNavbarAnswerHelpButton(navBar);
		
		if (_toBeProcessedRemainingLives >= 0) {
			remainingLives(_toBeProcessedRemainingLives);
		}
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed and treated as a voluntary exit; other keys return false without going
		// through the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			
			// Quitter le menu
			this.userActionExit();
			
			return true;
		}
		
		return false;
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(Settings.getLayoutId("jdp_clickableimage"));
	
		this.registerReceiver();
        
        layout = (FrameLayout) findViewById(Settings.getResourceId("jdp_clickableimageframelayout"));
        
        // The third argument makes this activity the view's delegate, which is how remainingLives
        // gets called.
        this.clickableImageView = new ClickableSimpleImageView(this, null, this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
		this.clickableImageView.setLayoutParams(params);
        layout.addView(clickableImageView);
    }

    
    @Override
    public void onDestroy() {
		if (receiver != null) unregisterReceiver(receiver);
        // Progress is saved on every destroy, whichever path closed the activity.
        PlayingManager.getInstance().savePlayedCircuitProgress();
        super.onDestroy();
    }

   
	protected void registerReceiver() {
		
		receiver = new ActivityReceiver(this);
		// One receiver serves both broadcasts, and event() tells them apart by action.
		registerReceiver(receiver, new IntentFilter("com.oblavan.base.RIDDLE_OVER_INTENT"));
		registerReceiver(receiver, new IntentFilter("com.oblavan.base.ANSWER_OVER_INTENT"));
	}
	

	@Override
	public void event(String action, Intent intent) {
		if (action.equals("com.oblavan.base.RIDDLE_OVER_INTENT") == true) {
			// riddle is over, kill activity
			finish();
		}
		else if (action.equals("com.oblavan.base.ANSWER_OVER_INTENT") == true) {
			
			// Only the end of this answer closes the activity. Ends of other answers and
			// broadcasts without extras are ignored, and a missing paramInt0 reads as 0.
			if (intent.getExtras() != null) {
				int answerID = intent.getExtras().getInt("paramInt0");
				
				if (PlayingManager.getInstance().currentAnswer.ID == answerID) {
	        		// se casser
					finish();
				}
			}
			
		}
	}

	@Override
	public void touchImageViewUpdated(boolean zoomed) {
		
		// Redraws the frame after the image is zoomed or moved.
		layout.invalidate();
	}
	

	@Override
	public void click(MotionEvent event) {
		// just ignore that
	}


	@Override
	public void touchMoveOver() {
		// do nothing
	}


	@Override
	public void unusedTouchMoveOffset(float offsetX, float offsetY) {
		// do nothing
	}
}
