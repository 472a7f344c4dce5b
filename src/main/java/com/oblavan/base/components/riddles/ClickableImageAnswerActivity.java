/*
 * Hosts a clickable-image riddle answer: it builds a full-size ClickableImageView from the current
 * answer's first description and closes when the riddle or this answer is over. If the riddle was
 * already solved when it started, it is reset for replay. Each broadcast about another zone of the
 * riddle then triggers a recount of points from solved zones, to see whether a win reward is now
 * earned. Back or the nav-bar exit quits the answer through PlayingManager, and progress is saved
 * on destroy.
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
import com.oblavan.base.PlayingManager;
import com.oblavan.base.Settings;
import com.oblavan.base.components.imagezoom.TouchImageViewDelegate;
import com.oblavan.base.data.BagObject;
import com.oblavan.base.data.RiddleAnswer;
import com.oblavan.furetutils.ExtendedActivity;
import com.oblavan.furetutils.components.NavBarView;
import com.oblavan.utils.JDPEventLogger;

public class ClickableImageAnswerActivity extends JDPActivity implements ApplicationNotifiable, TouchImageViewDelegate, ExtendedActivity.JDPUserActions {

	ClickableImageView clickableImageView;
	FrameLayout layout;
	protected ActivityReceiver receiver;

	/**
	 * Quitting abandons the current answer in PlayingManager before closing, unlike the broadcast
	 * paths, which only close.
	 */
	@Override
	public void userActionExit() {
		
		// This must stop currently playing riddle (because user quits voluntarily without resolving riddle)
		PlayingManager.getInstance().userQuitAnswer();
		
    	finish();
	}
	
	/**
	 * The answer is stored in PlayingManager before starting because onCreate reads it from there;
	 * the logged event carries the answer ID.
	 */
	public static void launch(RiddleAnswer currentAnswer) {
		
		Intent anIntent = new Intent();
		anIntent.setClass(PlayingManager.getInstance().engineActivity, ClickableImageAnswerActivity.class);
		PlayingManager.getInstance().currentAnswer = currentAnswer;
		
		String activityStart = "Start ClickableImageAnswer " + currentAnswer.ID;
		JDPEventLogger.getInstance().addEvent(activityStart);
		
		PlayingManager.getInstance().engineActivity.startActivity(anIntent);
	}

	
	@Override
	public void initNavBar(NavBarView navBar) {
		super.initNavBar(navBar);
		Settings.initEngineNavBar(navBar);
		navBar.hideMenuButton();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed and treated as a voluntary exit. Other keys return false without going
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
        
        // A replay of a riddle that was already solved is reset before the image view is built
        // from it.
        if (PlayingManager.getInstance().currentAnswer.circuitRiddle.controller.wasAlreadySolvedWhenStarted == true) {
        	PlayingManager.getInstance().currentAnswer.circuitRiddle.controller.resetForReplay();
		}

        
        // The view is built from the answer's first description, and its touch callbacks come back
        // to this activity.
        this.clickableImageView = new ClickableImageView(this, PlayingManager.getInstance().currentAnswer.controller.getDescriptionFromIndex(0), null);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
		this.clickableImageView.setLayoutParams(params);
		this.clickableImageView.delegate = this;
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
			
			// Broadcasts without extras are ignored. paramInt0 holds the ID of the answer that
			// ended, and getInt yields 0 if it is missing.
			if (intent.getExtras() != null) {
				int answerID = intent.getExtras().getInt("paramInt0");
				
				// The end of this answer closes the activity. The end of another zone of the same
				// riddle only triggers the replay check.
				if (PlayingManager.getInstance().currentAnswer.ID == answerID) {
	        		// se casser
					finish();
				}
				else {
					// another zone of this riddle is over
					for (RiddleAnswer a : PlayingManager.getInstance().currentAnswer.circuitRiddle.controller.getZones(PlayingManager.getInstance().currentAnswer)) {
						if (a.ID == answerID) {
							// voir s'il y a un badge
							checkRetryOver();
							break;
						}
					}
				}
			}
			
		}
	}
	
	
	/**
	 * Runs only in a replay. It sums pointsReward over zones whose first description is "OK" and
	 * whose controller is over; e.g. OK zones worth 10, 20 and 5, with the first two over, give
	 * 30. Each win-type reward granted for that total makes the current answer report a right
	 * answer.
	 */
	private void checkRetryOver() {
		
        if (PlayingManager.getInstance().currentAnswer.circuitRiddle.controller.wasAlreadySolvedWhenStarted == true) {

        	int points = 0;

        	// il y a eu un replay, calcule le nb de points
        	for (RiddleAnswer a : PlayingManager.getInstance().currentAnswer.circuitRiddle.controller.getZones(PlayingManager.getInstance().currentAnswer)) {
				
				String rep = a.controller.getDescriptionFromIndex(0);
				if (rep != null) {
					if (rep.equals("OK") == true) {
						if (a.controller.over != 0) {
							points += a.pointsReward;
						}
					}
				}
        	}
           	
			for (BagObject obj : PlayingManager.getInstance().currentAnswer.circuitRiddle.controller.rewardsForPoints(points, 0L)) {
				if (obj.type == BagObject.OBJECT_TYPE_WIN) {
					
					// confier cet objet a la reponse
					PlayingManager.getInstance().currentAnswer.controller.rightAnswer(this, true, false, -1, true);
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
