/*
 * Holds one riddle's play state and drives it from unlock to the next riddle. The state covers the
 * lock and optional unlock delay, points, read start time, outcome and the riddles its rewards
 * unlocked. A riddle ends through answerOver, win, fail, skip or timerOver, which set `solved` and
 * call conclude. conclude logs each answer, then hops through a Timer to the UI thread for
 * delayedConclude. That method relocks the circuit, gives rewards, unlocks a next riddle, may show
 * a gold-limit bravo popup, then a rewards popup, and finally navigates with contextOrNextRiddle
 * or nextRiddle. Much state is shared with the circuit's controller (gold, lastPlayedRiddle,
 * lastConcludedRiddle, saveWithDelay) and with each answer's controller. writeExternal and
 * readExternal persist the state, and readExternal needs `riddle` already set to resolve riddle
 * IDs.
 */
package com.oblavan.base.gamelogic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.oblavan.base.ActivityReceiver;
import com.oblavan.base.AppManager;
import com.oblavan.base.PlayingManager;
import com.oblavan.base.Settings;
import com.oblavan.base.data.BagObject;
import com.oblavan.base.data.CircuitRiddle;
import com.oblavan.base.data.RiddleAnswer;
import com.oblavan.base.push.PushManager;
import com.oblavan.furetutils.Strings;
import com.oblavan.furetutils.components.popupbravo.PopupBravoManager;
import com.oblavan.townplayers.Furet3Manager;
import com.oblavan.utils.JDPEventLogger;
import com.oblavan.utils.Misc;

import java.io.Externalizable;
import java.io.IOException;
import java.io.NotActiveException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class CircuitRiddleController extends BaseController implements Externalizable {	
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Outcome codes kept in `solved`. getStatusImagePath relies on their order: only SUCCESS is
	 * greater than SKIP.
	 */
	public static int QUESTION_STATUS_UNDONE = 0;
	public static int QUESTION_STATUS_FAILURE = -1;
	public static int QUESTION_STATUS_SKIP = 1;
	public static int QUESTION_STATUS_SUCCESS = 2;
	
	/**
	 * Running score for this play, raised by addPoints and checked against each reward's
	 * pointsMin/pointsMax window.
	 */
	public int points;
	public int gold;
	public int solved;
	public boolean wasAlreadySolvedWhenStarted;
	/**
	 * Epoch millis set once by readStarts; isRewardValid and getCountDownRemainingTime measure
	 * elapsed time from it.
	 */
	public long readStartTime; //value can be 0 if no reader has started
	/**
	 * Riddles unlocked by this riddle's last reward pass (or default unlock), stored by ID when
	 * serialized.
	 */
	public ArrayList<CircuitRiddle> unlockedRiddles;
	
	/**
	 * 1 means never unlocked (the next unlock gives starting rewards), 0 means unlocked, and 2
	 * means relocked after an unlock; isLocked treats any positive value as locked.
	 */
	private int lock;
	/**
	 * Epoch millis of the unlock. getUnlockDelay adds UNLOCK_DELAY minutes to it to find when the
	 * riddle opens.
	 */
	public long unlockedTime;
	/**
	 * Set to 1 while an UNLOCK_DELAY is still running. canGoToRiddle refuses entry meanwhile, and
	 * getUnlockDelay clears it once the delay has passed.
	 */
	public int unlockedButLockedWithDelay;
	/**
	 * First time a delay message was shown, or 0 if never; once non-zero, the "still delayed"
	 * wording is used.
	 */
	public long firstLockDelayMessageDisplay;
	public long lastLockDelayMessageDisplay;
	/**
	 * Raw variable string passed to unlock. It is parsed lazily into _unlockParametersVariables,
	 * and that cache must be cleared whenever this string changes.
	 */
	public String unlockParameters;
	
	/**
	 * Cached result of getCounDownSpecialFailReward. A null result is not cached, so the scan
	 * repeats.
	 */
	private BagObject counDownSpecialFailReward = null;
	
	/**
	 * Rows of the list-style rewards popup; the last row is always the Continue entry.
	 */
	RewardItem[] currentlyShownRewardItems = null;
	/**
	 * 0 for the riddle's own rewards or a bought tip, where Continue goes on to the tip or the
	 * next riddle; 1 for remote objects, where Continue only closes the popup.
	 */
	int currentlyShownRewardType;
	/**
	 * Guards showCurrentlyActiveRewardItems against opening the same popup twice before a row is
	 * clicked.
	 */
	boolean rewardsShown = false;
	/**
	 * Tip bought while a popup is open. It is applied to the BUY answer when Continue is chosen or
	 * when closePopups dismisses the tip dialog.
	 */
	BagObject pendingTip = null;
	AlertDialog tipDialog = null;
	AlertDialog illustratedDialog = null;
	
	/**
	 * Cache flags let a null option value be remembered without reparsing the options.
	 */
	boolean compulsoryAvailailityDateCached = false;
	Date compulsoryAvailailityDate = null;
	boolean riddleListSubtitleCached = false;
	String riddleListSubtitle = null;
	/**
	 * Stays -1 until getProgressIndex finds this riddle among the riddles available to the current
	 * player.
	 */
	protected int progressIndex = -1;
	
	protected HashMap<String,ArrayList<String>> _unlockParametersVariables = null;
	
	CircuitRiddle riddle;
	RiddleAnswer _chainAnswer = null;
	/**
	 * Chain-mode cache: 0 not yet scanned, -1 no chain answer, 1 chain answer found and stored in
	 * _chainAnswer.
	 */
	int _isInChainAnswerMode = 0;
	
	/**
	 * Class of the flipper fragment that opened the rewards popup; other fragments may not reopen
	 * it until a row is clicked.
	 */
	Class popupRewardsLaunchedFrom = null;
	
	private Timer delayTimer = null;
	
	public CircuitRiddleController(CircuitRiddle riddle) {
		this.riddle = riddle;
		// A new controller starts locked (lock 1) with no progress.
		defaults(false);
	}
	
	/**
	 * With forReset true, only play progress is cleared. Lock state, unlock time, parameters and
	 * delay-message stamps are kept, so a reset riddle stays unlocked on the same schedule.
	 */
	private void defaults(boolean forReset) {
		solved = QUESTION_STATUS_UNDONE;
		gold = 0;
		points = 0;
		readStartTime = 0;	
		wasAlreadySolvedWhenStarted = false;
		unlockedRiddles = new ArrayList<CircuitRiddle>();
		if(!forReset) {
			lock = 1;
			unlockedTime = 0;
			unlockParameters = "";
			unlockedButLockedWithDelay = 0;
			lastLockDelayMessageDisplay = 0;
			firstLockDelayMessageDisplay = 0;	
		}
	}
		
	/**
	 * Unlocks with the current time as the start of any unlock delay.
	 */
	public void unlock(String params) {
		unlock(params, new Date().getTime());
	}
	
	/**
	 * Only acts on a locked riddle, so repeated unlocks are ignored. Starting rewards are given
	 * only on the first unlock (lock 1), not after a relock (lock 2). lock must be 0 and the
	 * parameter cache cleared before getUnlockDelay runs; otherwise it would return -2 or read
	 * stale parameters.
	 */
	public void unlock(String params, long unlockedTime) {
		if(lock != 0) {
			if(lock == 1)
				giveStartingRewards();
			
			// Computed before the lock changes. A delay is armed only when this circuit query
			// returns false.
			boolean noUndoneQuestionBefore = !riddle.circuit.controller.isThereUndoneQuestionThatShouldBeAvailableNowAfterThisQuestion(riddle);
			lock = 0;
			this.unlockedTime = unlockedTime;
			unlockParameters = params;
			_unlockParametersVariables = null;
			if(noUndoneQuestionBefore) {
				// Example: UNLOCK_DELAY "5" with unlockedTime now gives about 300000 ms, and the
				// local notification is scheduled 300 seconds ahead.
				long remainingDelay = getUnlockDelay();
				if(remainingDelay > 0) {
					unlockedButLockedWithDelay = 1;
					String msg = getUnlockDelayedPushMessage();
					if(msg != null) {
						// The value "1" selects the default localized notification body instead of
						// a literal text.
						if(msg.equalsIgnoreCase("1"))
							msg = Settings.getString("jdp_DefaultUnlockDelayLocalPushBody");					
						PushManager.getInstance().scheduleLocalNotif(Settings.getInstance().applicationContext, PushManager.LOCAL_NOTIF_TYPE_NotifUnlockDelay, riddle.circuit.ID, riddle.ID, riddle.circuit.controller.f3PlayerId, "", msg, (int)(remainingDelay/1000));
					}
					// UNLOCK_PUSH_SYNCHRONIZE "1" also registers the riddle with
					// JDPDelayedUnlockManager; its default is "0".
					String s = getUnlockPushSynchonize();
					if(s != null)
						if(s.equalsIgnoreCase("1"))
							JDPDelayedUnlockManager.getInstance().addDelayedUnlockToShyncronize(riddle);
				}
			}
		}
	}
		
	public boolean isLocked() {
		return lock > 0;
	}
	
	@Override
	protected DataOptionsManager getDataOptionsManager() {
		// Created lazily from the riddle's own options string and reused by the inherited option
		// lookups.
		if(optionsManager == null)
			optionsManager = new DataOptionsManager(riddle.options);
		return optionsManager;
	}
	
	/**
	 * Returns the riddle option LOCAL_PUSH_MESSAGE, or "0" when absent. concludeShowRewardsPopup
	 * skips the last-chance notification when it equals "1".
	 */
	protected String getNoLocalPushOption() {
		String ret = null;
		if(riddle.options.length() != 0) {
			ret = getFirstOptionsVariable("LOCAL_PUSH_MESSAGE");
		}
		if(ret == null)
			ret = "0";	
		return ret;		
	}
	
	/**
	 * Parses the option once in "yyyy-MM-dd HH:mm:ss" form using the device's default time zone. A
	 * missing or unparsable value leaves null and is still cached, so it is never retried.
	 */
	public Date getAvailabilityCompulsoryDate() {
		if(!compulsoryAvailailityDateCached) {
			compulsoryAvailailityDate = null;
			String s = getFirstOptionsVariable("COMPULSORY_AVAILABILITY_DATE");
			if(s != null) {
				SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				try {
					compulsoryAvailailityDate = f.parse(s);
				}
				catch(Exception e) {
				}
			}
			compulsoryAvailailityDateCached = true;
		}
		return compulsoryAvailailityDate;	
	}
	
	public String getRiddleListSubtitle() {
		if(!riddleListSubtitleCached) {
			riddleListSubtitle = getFirstOptionsVariable("RIDDLE_LIST_SUBTITLE");	
			riddleListSubtitleCached = true;
		}
		return riddleListSubtitle;	
	}
	
	/**
	 * Counts only riddles available to the current player that come before this one. Example:
	 * riddles A (available), B (not available) and C (available) give C the index 1. If this
	 * riddle is not available, the value stays -1 and the scan reruns on each call.
	 */
	public int getProgressIndex() {
		if(progressIndex < 0) {
			int index = 0;
			for(CircuitRiddle r : riddle.circuit.riddles) {
				if(r.controller.isRiddleAvailableForCurrentPlayer()) {
					if(r.ID == riddle.ID) {
						progressIndex = index;	
						break;						
					}
					index++;
				}
			}
		}
		return progressIndex;	
	}
	
	public boolean isRiddleAvailableForCurrentPlayer() {
		return getDataOptionsManager().isAvailableForCurrentPlayer(riddle.circuit);
	}
	
	/**
	 * Returns the option value as is, except "1", which becomes the localized jdp_HighlightSkip
	 * text or the literal "HighlightSkip" as a fallback; returns null when the option is absent.
	 */
	public String getHighlightSkip() {
		String ret = getFirstOptionsVariable("HIGHLIGHT_SKIP");
		if(ret != null && ret.equals("1")) {
			ret = Settings.getStringOrNull("jdp_HighlightSkip");
			if(ret == null)
				ret = "HighlightSkip";
		}
		return ret;
	}
	
	public HashMap<String, ArrayList<String>> getUnlockParametersVariables() {
		if(_unlockParametersVariables == null) {
			// Parsed once per unlock; unlock resets the cache to null when the parameters change.
			_unlockParametersVariables = Misc.getVariables(unlockParameters);
		}
		return _unlockParametersVariables;
	}
	
	public ArrayList<String> getUnlockParametersVariable(String varName) {
		HashMap<String, ArrayList<String>> q = getUnlockParametersVariables();
		if(q.containsKey(varName))
			return q.get(varName);
		return null;
	}
	
	/**
	 * Returns only the first value of a multi-valued variable. An empty parameter string returns
	 * null without parsing.
	 */
	public String getFirstUnlockParametersVariable(String varName) {
		if(unlockParameters.length() == 0)
			return null;
		
		HashMap<String, ArrayList<String>> q = getUnlockParametersVariables();
		if(q.containsKey(varName))
			return q.get(varName).get(0);
		return null;
	}
	
	/**
	 * The following getters read one unlock parameter each and fall back to a fixed default ("",
	 * "0" or an AppManager image constant), so none of them returns null.
	 */
	protected String getUnlockDelayedPushMessage() {
		String ret = null;
		if(unlockParameters.length() != 0) {
			ret = getFirstUnlockParametersVariable("LOCAL_PUSH_MESSAGE");
		}
		if(ret == null)
			ret = "";
		return ret;
	}
	
	protected String getUnlockPushSynchonize() {
		String ret = null;
		if(unlockParameters.length() != 0) {
			ret = getFirstUnlockParametersVariable("UNLOCK_PUSH_SYNCHRONIZE");
		}
		if(ret == null)
			ret = "0";
		return ret;	
	}
	
	
	
	protected String getUnlockDelayedMessage() {
		String ret = null;
		if(unlockParameters.length() != 0) {
			ret = getFirstUnlockParametersVariable("UNLOCK_DELAYED_MESSAGE");
		}
		if(ret == null)
			ret = AppManager.DEFAULT_UNLOCK_DELAYED_MESSAGE_IMAGE;
		return ret;	
	}
	
	protected String getUnlockStillDelayedMessage() {
		String ret = null;
		if(unlockParameters.length() != 0) {
			ret = getFirstUnlockParametersVariable("UNLOCK_STILL_DELAYED_MESSAGE");
		}
		if(ret == null)
			ret = AppManager.DEFAULT_UNLOCK_STILL_DELAYED_MESSAGE_IMAGE;
		return ret;	
	}
	
	protected String getUnlockedAfterDelayMessage() {
		String ret = null;
		if(unlockParameters.length() != 0) {
			ret = getFirstUnlockParametersVariable("UNLOCKED_AFTER_DELAY_MESSAGE");
		}
		if(ret == null)
			ret = AppManager.DEFAULT_UNLOCKED_AFTER_DELAY_MESSAGE_IMAGE;
		return ret;	
	}
	
	/**
	 * Compares by reference with the circuit's last riddle in list order.
	 */
	public boolean isLastOrderRiddle() {
		return riddle.circuit.riddles.get(riddle.circuit.riddles.size()-1) == riddle;
	}
	
	/**
	 * Return codes: -2 while locked; -1 when there is no delay (test mode, no parameters, no
	 * UNLOCK_DELAY) or a delay that expired and was already reported; 0 exactly once when the
	 * delay has just passed, because this call clears unlockedButLockedWithDelay; otherwise the
	 * remaining milliseconds. Example: UNLOCK_DELAY "10" and 4 minutes since unlockedTime gives
	 * 600000 - 240000 = 360000.
	 */
	protected long getUnlockDelay() {
		if(isLocked())
			return -2;
		else if(Settings.getInstance().testMode)
			return -1;
		else if(unlockParameters.length() == 0)
			return -1;
		else {			
			String s = getFirstUnlockParametersVariable("UNLOCK_DELAY");
			
			if(s == null)
				return -1;
			else {
				long remainingDelay = Long.parseLong(s)*60000;
				Date now = new Date();
				long deltat = unlockedTime+remainingDelay-now.getTime();
				if(deltat <= 0) {
					if(unlockedButLockedWithDelay > 0) {
						unlockedButLockedWithDelay = 0;
						return 0;
					}
					else
						return -1;
				}
				else
					return deltat;
			}
		}
	}
	
	/**
	 * A riddle that is unlocked but still inside its unlock delay cannot be entered.
	 */
	public boolean canGoToRiddle() {
		if(isLocked())
			return false;
		else {				
			if(unlockedButLockedWithDelay > 0)
				return false;
			else
				return true;
		}
	}

	/**
	 * Returns the delay message to show, or null. If the circuit now reports an undone question
	 * the delay is dropped. While waiting, the first call returns UNLOCK_DELAYED_MESSAGE and later
	 * calls return UNLOCK_STILL_DELAYED_MESSAGE, each recording the display. When the delay has
	 * just ended (getUnlockDelay 0), the unlocked-after-delay message is returned once unless
	 * noUnlocedMessage is set.
	 */
	public String getUnlockedDelayedMessageToDisplay(boolean noUnlocedMessage) {
		String ret = null;
		if(unlockedButLockedWithDelay > 0) {
			if(riddle.circuit.controller.isThereUndoneQuestionThatShouldBeAvailableNowAfterThisQuestion(riddle))
				unlockedButLockedWithDelay = 0;
			else {
				long delay = getUnlockDelay();
				if(delay > 0) {
					if(hasAlreadyDisplayedLockDelayMessage()) {
						ret = getUnlockStillDelayedMessage();
					}
					if(ret == null)
						ret = getUnlockDelayedMessage();
					lockDelayMessageHasBeenDisplayed();
				}
				else if(delay == 0) {
					if(!noUnlocedMessage)
						ret = getUnlockedAfterDelayMessage();
				}
			}
		}
		else
			unlockedButLockedWithDelay = 0;
		return ret;	
	}
	
	public boolean hasAlreadyDisplayedLockDelayMessage() {
		return firstLockDelayMessageDisplay > 0;
	}
	
	/**
	 * Only the first display triggers a save; later timestamps are written with the next save done
	 * elsewhere.
	 */
	public void lockDelayMessageHasBeenDisplayed() {
		lastLockDelayMessageDisplay = new Date().getTime();
		if(firstLockDelayMessageDisplay == 0) {
			firstLockDelayMessageDisplay = lastLockDelayMessageDisplay;
			riddle.circuit.controller.saveWithDelay();	
		}
	}
	
	
	/**
	 * Moves unlockedTime back so that the delay ends at the given GMT second. Example: 1000 s with
	 * UNLOCK_DELAY "5" gives unlockedTime = 1000000 - 300000 = 700000 ms, which ends the delay at
	 * 1000000 ms. It does nothing unless a delay is pending.
	 */
	public void updateUnlockDelayForTimestamp(long gmtTimeInSeconds) {
		long millis = gmtTimeInSeconds*1000;
		if(unlockedButLockedWithDelay == 1) {
			String s = getFirstUnlockParametersVariable("UNLOCK_DELAY");
			if(s == null)
				return;
			unlockedTime = millis - Long.parseLong(s)*60000;
			riddle.circuit.controller.saveWithDelay();
		}
	}
	
	
	/**
	 * Only the first call counts, because readStartTime is set to non-zero. Parameter-type answers
	 * are asked for their user parameter at that moment.
	 */
	public void readStarts() {
		if(readStartTime == 0) {
			Date now = new Date();
			readStartTime = now.getTime();
			for(int i=0; i<riddle.answers.size(); i++) {
				RiddleAnswer a = riddle.answers.get(i);
				if(a.type == RiddleAnswer.ANSWER_TYPE_PARAMETER)
					a.controller.getUserParameter();
			}
		}
	}
	
	/**
	 * Scans the answers only once; the first chain-answers answer found becomes _chainAnswer.
	 */
	protected void setInChainModeCache() {
		if(_isInChainAnswerMode == 0) {	
			_isInChainAnswerMode = -1;
			for(int i=0; i<riddle.answers.size(); i++) {
				RiddleAnswer a = riddle.answers.get(i);
				if(a.type == RiddleAnswer.ANSWER_TYPE_CHAIN_ANSWERS) {
					_isInChainAnswerMode = 1;
					_chainAnswer = a;	
					break;					
				}
			}	
		}
	}
	
	public boolean isInChainAnswerMode() {
		setInChainModeCache(); 
		return _isInChainAnswerMode == 1;
	}
	
	public RiddleAnswer getChainAnswer() {
		setInChainModeCache(); 
		return _chainAnswer;
	}
	
	/**
	 * The chain answer's `state` holds the ID of the answer being played, as a string. That answer
	 * is resumed if it is not over. Otherwise the first answer in list order, other than the chain
	 * answer itself, that is not over is chosen. Returns null when every chained answer is over or
	 * the riddle has no chain answer.
	 */
	protected RiddleAnswer getNextChainedAnwerToPlay() {
		RiddleAnswer a = getChainAnswer();
		if(a != null) {
			int answerId = -1;
			if(a.controller.state.length() > 0) {
				try {
					answerId = Integer.parseInt(a.controller.state);
				}
				catch(Exception e) {
					answerId = -1;
				}
			}
			RiddleAnswer nextA = null;		
			// An empty or unparsable state gives -1, and IDs of 0 or below skip the resume step.
			if(answerId > 0) {
				nextA = getAnswerWithId(answerId );
				if(nextA.controller.isOver())
					nextA = null;
			}
			if(nextA == null) {
				for(int i=0; i<riddle.answers.size(); i++) {
					nextA = riddle.answers.get(i);
					if(nextA != a) {
						if(!nextA.controller.isOver())
							return nextA;
					}
					nextA = null;
				}
			}
			return nextA;
		}
		return null;
	}
	
	/**
	 * Called after a chained answer ends, or with null to start the chain. A failure stops the
	 * chain as a wrong answer when FAIL_STOPS_CHAIN is set or no attempts remain; otherwise it
	 * counts one attempt and the chain goes on. When no answer is left to play, the chain answer
	 * is marked right.
	 */
	public void playChainedAnswersOrTerminateChainAnswersAnswer(RiddleAnswer a) {
		boolean failure = a != null && a.controller.status == RiddleAnswerController.ANSWER_STATUS_FAILURE;
		if(failure && getChainAnswer().controller.get_FAIL_STOPS_CHAIN() > 0) {
			getChainAnswer().controller.wrongAnswer(true, -1);
			PlayingManager.getInstance().stopChainAnswer();			
		}
		else {
			if(failure) {
				if(!getChainAnswer().controller.doesItRemainAttemptsAfterFailure()) {
					getChainAnswer().controller.wrongAnswer(true, -1);
					PlayingManager.getInstance().stopChainAnswer();
					return;
				}
				else
					getChainAnswer().controller.attempts++;
			}
			
			RiddleAnswer next = getNextChainedAnwerToPlay();
			if(next != null) {
				PlayingManager.getInstance().startChainAnswer(getChainAnswer());
				// The next answer's ID is stored in the chain state before it is started, so
				// getNextChainedAnwerToPlay can resume it.
				getChainAnswer().controller.state = ""+next.ID;
				next.controller.answerButtonClicked();
			}
			else if(getChainAnswer() != null) {
				getChainAnswer().controller.rightAnswer(true, false, -1);
				PlayingManager.getInstance().stopChainAnswer();
			}
		}
	}
	
	/**
	 * Picks the FAIL reward that acts as a countdown. It must have no points bounds and no
	 * duration window (durationMax not above durationMin). Among several, the smallest durationMin
	 * wins.
	 */
	public BagObject getCounDownSpecialFailReward() {
		if(counDownSpecialFailReward == null) {
			int count = riddle.rewards.size();
			for(int i=0; i<count; i++) {
				BagObject o = riddle.rewards.get(i);
				if(o.type != BagObject.OBJECT_TYPE_FAIL)
					continue;
				if(o.pointsMax != 0 || o.pointsMin != 0)
					continue;	
				if(o.durationMax > o.durationMin)
					continue;
				if(counDownSpecialFailReward != null) {
					if(o.durationMin < counDownSpecialFailReward.durationMin)
						counDownSpecialFailReward = o;
				}
				else
					counDownSpecialFailReward = o;
			}
		}
		return counDownSpecialFailReward;	
	}
	
	public long getCountDownRemainingTime() {
		return getCountDownRemainingTime(new Date().getTime());
	}
	
	/**
	 * Returns -2 when there is no countdown reward; otherwise the milliseconds left, never below
	 * -1. Example: durationMin 60 with reading started 45 s ago gives 60000 - 45000 = 15000.
	 */
	public long getCountDownRemainingTime(long millis) {
		BagObject r = getCounDownSpecialFailReward();
		if(r != null) {
			long passedTime = millis-readStartTime;
			long remaining = r.durationMin*1000-passedTime;
			return remaining < -1 ? -1 : remaining;
		}
		return -2;
	}
	
	public void addPoints(int v) {
		points += v;
	}
	
	public boolean isRewardValid(BagObject o, long now) {
		return isRewardValid(o, now, points);
	}
		
	/**
	 * Points must lie in [pointsMin, pointsMax), and the upper bound applies only when pointsMax >
	 * pointsMin. Elapsed seconds must likewise lie in [durationMin, durationMax). Example:
	 * pointsMin 10, pointsMax 20: 15 passes, 20 fails. A negative elapsed time (now before
	 * readStartTime) skips the minimum-duration check.
	 */
	public boolean isRewardValid(BagObject o, long now, int checkPoints) {
		long passedTime = now-readStartTime;
		if(o.pointsMax > o.pointsMin && checkPoints >= o.pointsMax)
			return false;
		if(checkPoints < o.pointsMin)
			return false;
		if(o.durationMax > o.durationMin && passedTime >= o.durationMax*1000)
			return false;
		if(passedTime < o.durationMin*1000 && passedTime >= 0)
			return false;
		if(!o.controller.someRewardConditions())
			return false;
		return true;	
	}
	
	/**
	 * Lists the end-of-riddle rewards (type2 0) that would apply to a given score, without giving
	 * them.
	 */
	public  ArrayList<BagObject> rewardsForPoints(int pts, long now) {
		ArrayList<BagObject> ret = new ArrayList<BagObject>();	
		int count = riddle.rewards.size();
		for(int i=0; i<count; i++) {
			BagObject o = riddle.rewards.get(i);
			if(o.type2 != 0)
				continue;
			if(!isRewardValid(o, now, pts))
				continue;
			ret.add(o);
		}
		return ret;
	}
	
	/**
	 * Folds one object's report into the running total. Gold is also tallied per sender under the
	 * sender's ID as a string, or "-1" when the object has no sender. Objects come from the single
	 * report's list when its length matches its count; otherwise the reward object itself stands
	 * for them.
	 */
	public static void addRewardReport(RewardReport long_term, RewardReport single, BagObject o) {
		if(single.gold > 0) {
			long_term.gold += single.gold; 
			int id = o.fromF3PlayerId > 0 ? o.fromF3PlayerId : -1;
			String sId = ""+id;
			if(long_term.goldByPlayerId.get(sId) == null)
				long_term.goldByPlayerId.put(sId, 0);
			long_term.goldByPlayerId.put(sId, long_term.goldByPlayerId.get(sId) + single.gold);	
		}
		long_term.objects += single.objects;
		if(single.objects > 0) {
			if(single.objectsList.size() == single.objects) {
				for(BagObject bo : single.objectsList)
					long_term.objectsList.add(bo);
			}
			else
				long_term.objectsList.add(o);
		}
		if(o.controller.isRemote())
			long_term.remoteObjects.add(o);
		long_term.resetViews += single.resetViews;
		long_term.annotations += single.annotations;
		long_term.unlocks += single.unlocks;
	}
	
	/**
	 * Gives every valid end reward (type2 0) in list order. unlockedRiddles is cleared first, so
	 * afterwards it holds only the riddles unlocked by this pass.
	 */
	public RewardReport giveRewards(long now) {
		unlockedRiddles.clear();
		RewardReport ret = new RewardReport();
		// The map-update flag is cleared before the rewards are added so that
		// checkUpdateMapIntentNeed reacts only to this batch.
		riddle.circuit.controller.updateMapIntentNeed = false;
		int count = riddle.rewards.size();
		for(int i=0; i<count; i++) {
			BagObject o = riddle.rewards.get(i);
			if(o.type2 != 0)
				continue;
			if(!isRewardValid(o, now))
				continue;
			RewardReport r = riddle.circuit.controller.addObjectInBag(o, riddle);
			addRewardReport(ret, r, o);			
			if(r.unlocks == 1)
				unlockedRiddles.add(r.unlockedRiddle);
		}
		riddle.circuit.controller.reorderObjects();
		riddle.circuit.controller.checkUpdateMapIntentNeed();
		Furet3Manager.getInstance().sendObjectsNowIfPossible();
		if(ret.gold != 0)
			ActivityReceiver.fireEvent("com.oblavan.base.OBJECT_CHANGED");
		if(ret.objects > 0 || ret.resetViews > 0) {
			ActivityReceiver.fireEvent("com.oblavan.base.OBJECT_CHANGED");
		}
		if(ret.annotations > 0) 
			ActivityReceiver.fireEvent("com.oblavan.base.MAP_SET_MAP_ANNOTATIONS_REGION_INTENT");
		return ret;
	}
	
	/**
	 * Same points rule as isRewardValid, without the time window, because starting rewards are
	 * given at unlock before any reading time exists.
	 */
	public boolean isStartingRewardValid(BagObject o) {
		if(o.pointsMax > o.pointsMin && points >= o.pointsMax)
			return false;
		if(points < o.pointsMin)
			return false;
		if(!o.controller.someRewardConditions())
			return false;
		return true;	
	}
	
	/**
	 * Gives the starting rewards (type2 1) at first unlock. Unlike giveRewards, it appends to
	 * unlockedRiddles without clearing it.
	 */
	public void giveStartingRewards() {
		RewardReport ret = new RewardReport();
		int count = riddle.rewards.size();
		riddle.circuit.controller.updateMapIntentNeed = false;
		for(int i=0; i<count; i++) {
			BagObject o = riddle.rewards.get(i);
			if(o.type2 != 1)
				continue;
			if(!isStartingRewardValid(o))
				continue;
			RewardReport r = riddle.circuit.controller.addObjectInBag(o, riddle);
			ret.gold += r.gold;
			ret.objects += r.objects;
			ret.annotations += r.annotations;
			ret.unlocks += r.unlocks;
			ret.resetViews += r.resetViews;
			if(r.unlocks == 1)
				unlockedRiddles.add(r.unlockedRiddle);
		}
		riddle.circuit.controller.reorderObjects();
		riddle.circuit.controller.checkUpdateMapIntentNeed();
		Furet3Manager.getInstance().sendObjectsNowIfPossible();
		if(ret.gold != 0)
			ActivityReceiver.fireEvent("com.oblavan.base.OBJECT_CHANGED");
		if(ret.objects > 0 || ret.resetViews > 0) {
			ActivityReceiver.fireEvent("com.oblavan.base.OBJECT_CHANGED");
		}
		if(ret.annotations > 0) 
			ActivityReceiver.fireEvent("com.oblavan.base.MAP_SET_MAP_ANNOTATIONS_REGION_INTENT");
	}
		
	public boolean needReply() {
		return solved == QUESTION_STATUS_UNDONE;
	}
	
	public boolean isConcluded() {
		return solved != QUESTION_STATUS_UNDONE;
	}
	
	/**
	 * Only an unlocked riddle moves to 2. A never-unlocked riddle keeps 1, so its starting rewards
	 * are still given at its first real unlock.
	 */
	public void relock() {
		if(lock <= 0)
			lock = 2;
	}
	
	/**
	 * Records this riddle and its origin as last played, saving only when either changed.
	 */
	public void played(int lastPlayedRiddleFromId) {
		
		if(riddle.circuit.controller.lastPlayedRiddle != riddle || riddle.circuit.controller.lastPlayedRiddleFromId != lastPlayedRiddleFromId) {
			riddle.circuit.controller.lastPlayedRiddle = riddle;
			riddle.circuit.controller.lastPlayedRiddleFromId = lastPlayedRiddleFromId;	
			riddle.circuit.controller.saveWithDelay();
		}		
		if(riddle.circuit.controller.isFuret3()) {
			Furet3Manager.getInstance().init();
			riddle.circuit.controller.checkConfirmPlayer();
		}
		// Read before resetForReplay. The reset does not change `solved`, so a replayed riddle
		// still counts as concluded.
		wasAlreadySolvedWhenStarted = isConcluded();
		if(wasAlreadySolvedWhenStarted)
			resetForReplay();
		// When the riddle was opened from AR, the answer named by fromARAnswerId is triggered at
		// once.
		if(riddle.circuit.controller.fromARRiddleId == riddle.ID) {
			RiddleAnswer a = getAnswerWithId(riddle.circuit.controller.fromARAnswerId);
			if(a != null)
				a.controller.answerButtonClicked();
			else
				Log.e("JDP", "played answer not found answerId="+riddle.circuit.controller.fromARAnswerId);
		}
	}
	
	/**
	 * Runs only when the riddle allows retry. It clears points and each answer's progress but
	 * keeps `solved`.
	 */
	public void resetForReplay() {
		 if(riddle.possibleRetry == 1) {
			points = 0;
			for(RiddleAnswer a : riddle.answers) 
				a.controller.resetForReplay();	
		}
	}
	
	
	/**
	 * Shows currentlyShownRewardItems as a cancelable-off list dialog on the UI thread. It returns
	 * early when another flipper fragment owns an open popup, or when the popup is already shown.
	 */
	public void showCurrentlyActiveRewardItems(Context c) {
		
		Class currentFlipperClass = PlayingManager.getInstance().engineActivity.getCurrentlyShownFlipperFragment().getClass();
		
		if(popupRewardsLaunchedFrom != null && popupRewardsLaunchedFrom != currentFlipperClass)
			return;
		
		if(currentlyShownRewardItems != null && !rewardsShown) { 
			popupRewardsLaunchedFrom = currentFlipperClass;
			rewardsShown = true;
			
			AlertDialog.Builder builder = new AlertDialog.Builder(c);			
			final RewardItem[] items = currentlyShownRewardItems;
			final Context context = c;
			
			
			
			final ArrayAdapter<RewardItem> ad =  new ArrayAdapter<RewardItem>(context, android.R.layout.select_dialog_item, android.R.id.text1, items) {
			    public View getView(int position, View convertView, ViewGroup parent) {
			        View view = super.getView(position, convertView, parent);
			        TextView textView = (TextView) view.findViewById(android.R.id.text1);
			        Drawable icon = items[position].drawable;
			        if(icon != null) {
				        float sw = icon.getIntrinsicWidth();
				        float sh = icon.getIntrinsicHeight();
				        // Icons are scaled to 32 dp high, keeping their aspect ratio. Example: a
				        // 64x128 icon at density 2 gets hh 64 and width 32.
				        float hh = 32*context.getResources().getDisplayMetrics().density;
				        icon.setBounds(0, 0, (int)(sw*hh/sh), (int)hh);
				        textView.setCompoundDrawables(icon, null, null, null);
				        textView.setCompoundDrawablePadding((int) (5 * context.getResources().getDisplayMetrics().density + 0.5f));
			        }
			        else
			        	textView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null); 
			        return view;
			    }
			};
			
			String title;
			if(currentlyShownRewardType == 0)
				title = Settings.getString("jdp_NewInBag");
			else
				title = Settings.getString("jdp_ReceivedObjects");
			
			builder
				.setTitle(title)
			   .setAdapter(ad, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int which) {
			        	   ActivityReceiver.fireEvent("com.oblavan.base.RIDDLE_OVER_INTENT");
			        	   rewardsShown = false;
			        	   popupRewardsLaunchedFrom = null;
			        	   
			        	   // The last row is Continue. It clears the popup state and, for type 0,
			        	   // applies the pending tip or moves on. Any other row with an object ID
			        	   // of 0 or more opens that object.
			        	   if(which == items.length-1) {
			        		   tipDialog = null;
			        		   illustratedDialog = null;
			        		   currentlyShownRewardItems = null;
			        		   if(currentlyShownRewardType == 0) {
			        			   if(pendingTip != null)
			        				   tipBought(pendingTip);
			        			   else
			        				   contextOrNextRiddle();
			        		   }
			        		   pendingTip = null;
			        	   }
			        	   else {
			        		   final RewardItem item = items[which];
			        		   if(item.objectID >= 0)
			        			   Misc.pushObject(item.objectID, context);
			        	   }
			        	   	
			           }
			    });
			
			builder.setCancelable(false);
			
			
			final AlertDialog.Builder finalBuilder = builder;
			
			((Activity)context).runOnUiThread(new Runnable() {
				public void run() {
					AlertDialog d = finalBuilder.show();
					illustratedDialog = d;
					if(pendingTip != null)
						tipDialog = d;
				}
			});	    
		}
	}
	
	/**
	 * Runs the synchronous part of concluding: clears the need-to-complete flag and active
	 * notifications, and logs every answer's details. The rest is handed to delayedConclude.
	 */
	private void conclude(final Context context, final long now) {
		
		Settings.getInstance().setPlayerDoesntNeedCompleteRiddle();
		
		PushManager.getInstance().removeActiveNotifcations();
		
		if(riddle.circuit.illustratedPopups > 0) {
			ActivityReceiver.fireEvent("com.oblavan.base.RIDDLE_OVER_INTENT");
		}						
		
		for(int i=0; i<riddle.answers.size(); i++) {
			RiddleAnswer ans = riddle.answers.get(i);
			ProgressReportManager.getInstance().sendLog(ans, ans.controller.getAnswerDetailsForReport());	
		}
		
		// Finish concluding on the UI thread after a short delay
		delayTimer = new Timer();
		// Scheduled with delay 0 and period 50, but the task cancels its own Timer on the first
		// run, so delayedConclude is posted to the UI thread once.
		delayTimer.schedule(
                new TimerTask() {
                    public void run() {
                        delayTimer.cancel();
                        delayTimer.purge();
                        delayTimer = null;
                        PlayingManager.getInstance().engineActivity.runOnUiThread(new Runnable() {
                            public void run() {
                              delayedConclude(context, now);
                            }
                        });
                    }
                },
                0, 50);
	
	}
	
	/**
	 * Dismisses every popup. A pending tip dialog is closed by applying the tip first, so a bought
	 * tip is not lost.
	 */
	public void closePopups() {
		ActivityReceiver.fireEvent("com.oblavan.base.RIDDLE_OVER_INTENT");
		
		if(tipDialog != null) {
			tipDialog.dismiss();
			tipBought(pendingTip);
			tipDialog = null;
			currentlyShownRewardItems = null;
			pendingTip = null;
			illustratedDialog = null;
		}
		if(illustratedDialog != null) {
			illustratedDialog.dismiss();
			illustratedDialog = null;
			currentlyShownRewardItems = null;
		}
		rewardsShown = false;
		for(RiddleAnswer a : riddle.answers) 
			a.controller.dismissUI();	
	}
	
	/**
	 * Runs in two phases. With first true, it closes popups and calls itself with false on the UI
	 * thread about 50 ms later. The second phase builds one gold row per sender entry, one row per
	 * object (noting the sender when known) and a final Continue row, then shows them as a type 1
	 * popup.
	 */
	public void rcvRemoteObjects(final RewardReport report, boolean first) {
		if(first) {
			closePopups();
			currentlyShownRewardItems = null;
			pendingTip = null;
			final Timer tmpTimer = new Timer();
            tmpTimer.schedule(
                    new TimerTask() {
                        public void run() {
                        	 tmpTimer.cancel();
                        	 tmpTimer.purge();
                        	 PlayingManager.getInstance().engineActivity.runOnUiThread(new Runnable() {
                                 public void run() {
                                	 rcvRemoteObjects(report, false); 
                                 }
                             });
                        }
                    },
                    50);
		}
		else {
			ArrayList<RewardItem> items = new ArrayList<RewardItem>();
			if(report.gold > 0) {
				if(riddle.circuit.controller.gold != null) {
					for(Map.Entry<String,Integer> e : report.goldByPlayerId.entrySet()) {
						int f3PlayerId = Integer.parseInt(e.getKey());
						final String goldText = Settings.getString("jdp_NewGold")
							.replaceFirst("\\[PO]", riddle.circuit.controller.getGoldCustomText(report.gold))
							.replaceFirst("\\[N]", ""+report.gold)
						 	;
						String text = goldText;
						if(f3PlayerId > 0) {
							String note =  String.format(Settings.getString("jdp_SentFrom"), riddle.circuit.controller.f3Player(f3PlayerId).getPickName());
							text += " ("+note+")";
						}
						items.add(new RewardItem(text, riddle.circuit.controller.gold.controller.getIconDrawable(), riddle.circuit.controller.gold.ID));
					}
				}
			}
			for(BagObject o : report.objectsList) {
				Drawable d;
				d = o.controller.getIconDrawable();			
				String text = o.shortTitle;
				if(o.fromF3PlayerId > 0) {
					String note =  String.format(Settings.getString("jdp_SentFrom"), riddle.circuit.controller.f3Player(o.fromF3PlayerId).getPickName());
					text += " ("+note+")";
				}
				items.add(new RewardItem(text, d, o.ID));
			}
			items.add(new RewardItem(Settings.getString("jdp_Continue"), null, -1));
			currentlyShownRewardItems = new RewardItem[items.size()];
			int index = 0;
			for(RewardItem it : items) {
				currentlyShownRewardItems[index] = it;
				index++;
			}
			currentlyShownRewardType = 1;
			final Context context = PlayingManager.getInstance().engineActivity;
			showCurrentlyActiveRewardItems(context);
		}
	}
	
	/**
	 * Relocking all riddles before the rewards lets this riddle's unlock rewards decide what opens
	 * next. If no reward unlocked anything, the circuit's next locked riddle is unlocked instead.
	 */
	private void delayedConclude(final Context context, final long now) {
			riddle.circuit.controller.relockAll();
			
			riddle.circuit.controller.lastConcludedRiddle = riddle;
			final RewardReport report = giveRewards(now);
			
			if(report.unlocks == 0) {
				CircuitRiddle r = riddle.circuit.controller.getNextLockedRiddle(riddle);
				if(r != null) {
					r.controller.unlock("");									
					unlockedRiddles.add(r);
				}
			}		
			
			// Each remote object is tagged with this riddle's ID and the unlocked riddle IDs
			// joined by "|", for example "12|15".
			for(BagObject o : report.remoteObjects) {
				o.controller.rewardedAtQuestionId = riddle.ID;
				ArrayList<String> list = new ArrayList<String>();
				for(CircuitRiddle r : unlockedRiddles) 
					list.add(""+r.ID);
				o.controller.rewardedAtUnlockedQuestions = Strings.join(list, "|");
			}
			
			ActivityReceiver.fireEvent("com.oblavan.base.ANNOTATIONS_CHANGED");
			
			riddle.circuit.controller.saveWithDelay(); 
			
			PlayingManager.getInstance().engineActivity.refreshCurrentFlipper(); 
			
			boolean popupBravoHappened = false;
			
			// The gold-limit bravo fires at most once per circuit, because goldLimitReached stays
			// set. Its optional unlock replaces unlockedRiddles, and the rewards popup waits until
			// the bravo's OK is pressed.
			if(riddle.circuit.controller.getGoldLimitBravoLimit() > 0 && riddle.circuit.controller.gold != null && riddle.circuit.controller.gold.value >= riddle.circuit.controller.getGoldLimitBravoLimit() && !riddle.circuit.controller.goldLimitReached) {
				
				popupBravoHappened = true;
				
				riddle.circuit.controller.goldLimitReached = true;
				
				if(riddle.circuit.controller.getGoldLimitBravoUnlockQuestionId() > 0) {
					CircuitRiddle r = riddle.circuit.controller.getRiddleWithId(riddle.circuit.controller.getGoldLimitBravoUnlockQuestionId());
					if(r != null) {
						r.controller.unlock("");
						unlockedRiddles.clear();
						unlockedRiddles.add(r);
					}
				}
				
				PopupBravoManager.getInstance().advancedBravoWrongPopupMsg(
						(Activity)context, 
						Settings.getInstance().getCircuitBaseDirectory(riddle.circuit),
						riddle.circuit.controller.getGoldLimitBravoDefinition(), 
						Settings.getString("jdp_OK"), 
						new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            	dialog.dismiss();
                            	concludeShowRewardsPopup(context, report);
                            }
                        });
												
			}
			if(!popupBravoHappened)
				concludeShowRewardsPopup(context, report);
		}         
	
	/**
	 * Builds the gold and object summary, then shows the rewards popup. Illustrated circuits get
	 * the icon list and others a plain message; with nothing won, it goes straight to
	 * contextOrNextRiddle.
	 */
	private void concludeShowRewardsPopup(final Context context, final RewardReport report) {
		
			String s2;
			String text = "";
			if (report.gold > 0) {
				text += String.format(Settings.getString("jdp_WinGold"), report.gold, riddle.circuit.controller.getGoldCustomText(report.gold));
			}
			if (report.objects > 0) {
				if (text.length() > 0)
					text += " ";
				text += report.objects == 1 ? Settings.getString("jdp_WinOneObject") : String.format(Settings.getString("jdp_WinManyObjects"), report.objects);
			}
			
			// The last-chance notification is cancelled and rescheduled after LOCAL_PUSH_DELAY
			// minutes converted to seconds (30 gives 1800), or after 10 seconds in test mode. It
			// is not scheduled when the riddle option LOCAL_PUSH_MESSAGE is "1".
			if(AppManager.getInstance().LOCAL_PUSH_DELAY > 0) {
				PushManager.getInstance().cancelLocalNotifs(Settings.getInstance().applicationContext, PushManager.LOCAL_NOTIF_TYPE_NotifLastChance);
				String push = getNoLocalPushOption();
				if(push == null || !push.equalsIgnoreCase("1")) {
					int delay = AppManager.getInstance().LOCAL_PUSH_DELAY*60;
					if(Settings.getInstance().testMode)
						delay = 10;
					PushManager.getInstance().scheduleLocalNotif(Settings.getInstance().applicationContext, PushManager.LOCAL_NOTIF_TYPE_NotifLastChance, riddle.circuit.ID, riddle.ID, riddle.circuit.controller.f3PlayerId, Settings.getString("jdp_DefaultLocalPushTitle"), Settings.getString("jdp_DefaultLocalPushBody"), delay);
				}	
			}
			
			
			if (text.length() > 0) {
				
				// Older dialogs are closed before the new summary appears; a pending tip is
				// applied by closePopups.
				closePopups();
				
				if(riddle.circuit.illustratedPopups > 0) {
					currentlyShownRewardItems = null;
					pendingTip = null;
					ArrayList<RewardItem> items = new ArrayList<RewardItem>();
					int count = report.objectsList.size();
					if(report.gold > 0) {
						if(riddle.circuit.controller.gold != null) {
							items.add(new RewardItem(Settings.getString("jdp_NewGold")
									.replaceFirst("\\[PO]", riddle.circuit.controller.getGoldCustomText(report.gold))
									.replaceFirst("\\[N]", ""+report.gold),
									riddle.circuit.controller.gold.controller.getIconDrawable(), riddle.circuit.controller.gold.ID));
						}
					}
					for(int i=0; i<count; i++) {
						BagObject o = report.objectsList.get(i);
						Drawable d; 
						d = o.controller.getIconDrawable();
						if(o.type == BagObject.OBJECT_TYPE_LINK_RIDDLE) {
							// Object referencing a riddle: show the riddle title
							CircuitRiddle r;
							r = o.circuit.controller.getRiddleWithId(o.referenceID);
							items.add(new RewardItem(r.title, d, o.ID));
						}
						else {
							items.add(new RewardItem(o.shortTitle, d, o.ID));
						}
					}
					items.add(new RewardItem(Settings.getString("jdp_Continue"), null, -1));
					currentlyShownRewardItems = new RewardItem[items.size()];
					int index = 0;
					for(RewardItem it : items) {
						currentlyShownRewardItems[index] = it;
						index++;
					}
					currentlyShownRewardType = 0;
					showCurrentlyActiveRewardItems(PlayingManager.getInstance().engineActivity);	
				}
				else {
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					s2 = Settings.getString("jdp_OK");
					builder.setMessage(text)
					.setCancelable(true)
					.setPositiveButton(s2,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog, int id) {
									dialog.cancel();
									contextOrNextRiddle();
									ActivityReceiver.fireEvent("com.oblavan.base.RIDDLE_OVER_INTENT");
								}
							});
					AlertDialog alert = builder.create();
					alert.show();
				}
			} 
			else {
				contextOrNextRiddle();
				ActivityReceiver.fireEvent("com.oblavan.base.RIDDLE_OVER_INTENT");
			}
		}
	
	
	/**
	 * Order of checks: a concluded riddle shows done (success) or donebut (fail or skip);
	 * otherwise lock when locked, unless the caller hides the lock, else play.
	 */
	public String getStatusImagePath(boolean hideDelayLockedStatus) {
		if(!isConcluded()) {
			if(isLocked() && !hideDelayLockedStatus)
				return "jdp_lock";
			else
				return "jdp_play";
		}
		else {
			if(solved > QUESTION_STATUS_SKIP)
    			return "jdp_done";
    		else
    			return "jdp_donebut";
		}
	}
	
	/**
	 * Returns the click-image-zone answers placed after `from` in answer order. `from` itself is
	 * excluded because the flag is set after its own check, and a null `from` gives an empty list.
	 */
	public ArrayList<RiddleAnswer> getZones(RiddleAnswer from) {
		ArrayList<RiddleAnswer> z= new ArrayList<RiddleAnswer>();
		Boolean cumule = false;
		for(int i=0; i<riddle.answers.size(); i++) {
			RiddleAnswer a = riddle.answers.get(i);
			if(cumule && a.type == RiddleAnswer.ANSWER_TYPE_CLICK_IMAGE_ZONE)
				z.add(a);
			if(from == a)
				cumule = true;
		}
		return z;
	}
	
	public ArrayList<CircuitRiddle> getUnsolvedRiddlesUnlockedByThisRiddle() {
		ArrayList<CircuitRiddle> ret = new ArrayList<CircuitRiddle>();
		CircuitRiddle r;
		int count = unlockedRiddles.size();
		for(int i=0; i<count; i++) {
			r = unlockedRiddles.get(i);
			if(!r.controller.isLocked() && !r.controller.isConcluded())
				ret.add(r);
		}
		return ret;
	}
	
	/**
	 * A non-blank htmlAnswer shows the riddle's context page first; otherwise navigation goes
	 * straight on.
	 */
	public void contextOrNextRiddle() {
		if(riddle.htmlAnswer.trim().length() > 0) {
			PlayingManager.getInstance().engineActivity.pushRiddleContextCurrentFlipper(riddle);
		}
		else
			nextRiddle();
	}
	
	/**
	 * Next-riddle choice is delegated to the circuit's last concluded riddle, so it reflects what
	 * that riddle just unlocked. Outside the riddle tab, the current flipper is popped instead.
	 */
	public void nextRiddle() {
		if(PlayingManager.getInstance().engineActivity.isRiddleTabShown()) {
			if(checkGoBackToChallengeAR())
				return;
			if(riddle.circuit.controller.lastConcludedRiddle != null)
				riddle.circuit.controller.lastConcludedRiddle.controller.directNextRiddle();
			else
				directNextRiddle();
		}
		else {
			PlayingManager.getInstance().engineActivity.popCurrentFlipper(true);
		}
	}
	
	/**
	 * Returns true whenever a pending AR challenge riddle ID exists, even when that riddle is
	 * missing, so callers stop navigating in both cases.
	 */
	public boolean checkGoBackToChallengeAR() {
		int interruptedPendingRiddleId = riddle.circuit.controller.geARChallengePendingRiddleId(riddle);
		if(interruptedPendingRiddleId >= 0) {
			CircuitRiddle nextR = riddle.circuit.controller.getRiddleWithId(interruptedPendingRiddleId);
			if(nextR == null) {
				Log.e("JDP", "nextRiddle challenge riddle not found riddleId="+interruptedPendingRiddleId);	
			}
			else {
				nextR.controller.unlock("");
				PlayingManager.getInstance().engineActivity.showRiddleAnimatedCurrentFlipper(nextR);
			}
			return true;
		}
		return false;	
	}
	
	
	
	/**
	 * Prefers the riddles this riddle unlocked that are still open and unsolved. Otherwise it
	 * falls back to the circuit's next unsolved unlocked riddle, which may give an empty list.
	 */
	public ArrayList<CircuitRiddle> getNextRiddles() {
		ArrayList<CircuitRiddle> unsolvedUnlockedRiddles = getUnsolvedRiddlesUnlockedByThisRiddle();		
		if(unsolvedUnlockedRiddles.size() == 0) {
			CircuitRiddle r = riddle.circuit.controller.getNextUnsolvedUnlockedRiddle(riddle, true);
			if(r != null)
				unsolvedUnlockedRiddles.add(r);
		}
		return unsolvedUnlockedRiddles;	
	}
	
	/**
	 * One candidate opens directly, none ends the circuit, and several open a chooser. Its rows
	 * are an optional map entry, the riddle titles, then Cancel. Example with a map and 2 riddles:
	 * rows [map, r0, r1, cancel]; after the shift, which 0 becomes -1 (map), and which 3 becomes
	 * 2, which is not below the size, so Cancel does nothing.
	 */
	public void directNextRiddle() {
		
		if(PlayingManager.getInstance().engineActivity.isRiddleTabShown()) {
		
			ArrayList<CircuitRiddle> unsolvedUnlockedRiddles = getNextRiddles();
			
			final int size = unsolvedUnlockedRiddles.size();
			
			if(size > 1) {
				
				int shift = 0;
				boolean withMapButton = false;
				for(int i=0; i<size; i++) {
					if(unsolvedUnlockedRiddles.get(i).controller.isMapAnnotated()) {
						withMapButton = true;
						break;						
					}	
				}
				
				CharSequence[] items;
				if(withMapButton) {
					items = new CharSequence[size+2];	
					shift = 1;
					items[0] = Settings.getString("jdp_NextRiddleOnMap");
				}
				else
					items = new CharSequence[size+1];	
				
				int index = shift;
				
				for(int i=0; i<size; i++) {
					items[index] = unsolvedUnlockedRiddles.get(i).title;
					index++;
				}
				items[index] = Settings.getString("jdp_Cancel");
				AlertDialog.Builder builder = new AlertDialog.Builder(PlayingManager.getInstance().engineActivity);				
				final boolean mapButtonFinal = withMapButton;
				builder.setTitle(Settings.getString("jdp_NextRiddle"))
					   .setItems(items, new DialogInterface.OnClickListener() {
					           public void onClick(DialogInterface dialog, int which) {
					        	   dialog.cancel();
					        	   if(mapButtonFinal)
					        		   which--;
					        	   if(which < 0) {
					        		   PlayingManager.getInstance().engineActivity.showMap(true, true);
					        	   }
					        	   else	{
						        	   if(which < unsolvedUnlockedRiddles.size()) {
											CircuitRiddle r = unsolvedUnlockedRiddles.get(which);
											JDPEventLogger.getInstance().addEvent("Go to next riddle : "+r.ID);
											PlayingManager.getInstance().engineActivity.showRiddleAnimatedCurrentFlipper(r);
						        	   }
					        	   }								
					           }
					});
				builder.show();
			}
			else if(size > 0) {
				
				CircuitRiddle r = unsolvedUnlockedRiddles.get(0);
	
				PlayingManager.getInstance().engineActivity.showRiddleAnimatedCurrentFlipper(r);
			}
			else
				noMoreriddles();
		}
		else			
			PlayingManager.getInstance().engineActivity.popCurrentFlipper(PlayingManager.getInstance().engineActivity.isActive());
	}
	
	public void noMoreriddles() {
		riddle.circuit.controller.noMoreriddles();
	}
	
	/**
	 * History is added only on the first conclusion, so replays do not duplicate it.
	 */
	public void win(final Context context, long now) {
		if(!isConcluded()) 
			riddle.circuit.controller.addQuestionToHistory(riddle);
		solved = QUESTION_STATUS_SUCCESS;		
		conclude(context, now);
	}
	
	public void fail(final Context context, long now) {
		if(!isConcluded())
			riddle.circuit.controller.addQuestionToHistory(riddle);
		solved = QUESTION_STATUS_FAILURE;		
		conclude(context, now);
	}
	
	/**
	 * A skip on a riddle with a GPS-unlock answer replaces all unlock rewards with one UNLOCK
	 * reward for each opened goal zone, given a negative internal ID. This changes riddle.rewards
	 * itself, and the zones are added in reverse order.
	 */
	private void skip(Context context) {
		if(!isConcluded()) {
		
			riddle.circuit.controller.addQuestionToHistory(riddle);
			
			RiddleAnswer ans = null;
			for(RiddleAnswer a : riddle.answers) {
				if(a.type == RiddleAnswer.ANSWER_TYPE_GPS_UNLOCK) {
					ans = a;
					break;
				}
			}
			
			// Replace the unlock rewards with unlocks of the opened goal zones
			if(ans != null) {
				
				ArrayList<LocationUnlockZone> zones = ans.controller.getOpenedGoalLocations();
				
				int count =  zones.size();
	
				if(count > 0) {
					
					removeAllUnlockRewards();
					
					count--;
					while(count >= 0) {
						LocationUnlockZone z = zones.get(count);
						String name = "engine unlock id "+z.riddleId;
						BagObject o = new BagObject(riddle.circuit, BagObject.OBJECT_TYPE_UNLOCK, 0, name, name, "");
						o.ID = -riddle.circuit.controller.createInternalID();
						o.createInternalID();
						o.referenceID = z.riddleId;
						riddle.rewards.add(o);
						count--;
					}
				}
			}
		
		}
		solved = QUESTION_STATUS_SKIP;		
		conclude(context, new Date().getTime());
	}
	
	/**
	 * Has no effect on a riddle that is already concluded.
	 */
	public void timerOver(Context context, long now) {
		if(!isConcluded())
			fail(context, now);
	}
	
	public void skipDialog() {
	    final Activity a = PlayingManager.getInstance().engineActivity; 
	    skipDialog(a);
	}
	
	/**
	 * Confirms before skipping; cancel leaves the riddle untouched.
	 */
	public void skipDialog(final Activity a) {
		if(isConcluded())
			return;
		AlertDialog.Builder builder = new AlertDialog.Builder(a);
		builder.setTitle(Settings.getString("jdp_Warning"));
		builder.setMessage(Settings.getString("jdp_SkipConfirm"));
		builder.setNegativeButton(Settings.getString("jdp_Cancel"),
				new DialogInterface.OnClickListener() {
			          public void onClick(DialogInterface dialog, int id) {
			               dialog.cancel();
			          }
			    });
		builder.setPositiveButton(Settings.getString("jdp_OK"),
				new DialogInterface.OnClickListener() {
			     	   public void onClick(DialogInterface dialog, int id) {
				              dialog.cancel();
				              skip(a);
			     	   }
			    });
		builder.show();		
	}
	
	
	/**
	 * Tips whose controller reports consumed 0, in tip list order.
	 */
	public ArrayList<BagObject> getOpenedTips() {
		ArrayList<BagObject> ret = new ArrayList<BagObject>();
		int count = riddle.tips.size();
		for(int i = 0; i<count; i++) {
			final BagObject o = riddle.tips.get(i);
			if(o.controller.consumed == 0) 
				ret.add(o);
		}
		return ret;
	}
	
	/**
	 * Applies the tip to the first BUY-type answer only.
	 */
	private void tipBought(BagObject tip) {
		int count = riddle.answers.size();
		for(int i = 0; i<count; i++) {
			final RiddleAnswer a = riddle.answers.get(i);
			if(a.type == RiddleAnswer.ANSWER_TYPE_BUY) {
				a.controller.tipBought(tip);
				break;
			}
		}
	}
	
	/**
	 * Deducts the tip price, puts the tip in the bag and picks the message: purchased text for
	 * objects, map text for annotations. With neither, the tip goes straight to the BUY answer.
	 * Otherwise it is kept as pendingTip and applied when the popup's Continue or OK is pressed,
	 * or by closePopups.
	 */
	public void tipBuy(final BagObject tip) {
		riddle.circuit.controller.addGold(-tip.value);
		riddle.circuit.controller.updateMapIntentNeed = false;
		String text;
		final RewardReport report = riddle.circuit.controller.addObjectInBag(tip, riddle);
		riddle.circuit.controller.checkUpdateMapIntentNeed();
		Furet3Manager.getInstance().sendObjectsNowIfPossible();
		ActivityReceiver.fireEvent("com.oblavan.base.OBJECT_CHANGED");
		if(report.objects > 0 || report.resetViews > 0) {
			ActivityReceiver.fireEvent("com.oblavan.base.OBJECT_CHANGED");
		}
		if(report.objects > 0)
			text = Settings.getString("jdp_TipPurchased");
		else if(report.annotations > 0)
			text = Settings.getString("jdp_TipMapPurchased");	
		else
			text = null;
 
		
		if(text != null) {
			pendingTip = tip;
			if(riddle.circuit.illustratedPopups > 0) {
				currentlyShownRewardItems = null;
				currentlyShownRewardItems = new RewardItem[2];
				// For a map annotation, the popup shows the circuit's map object rather than the
				// tip itself.
				BagObject o = report.annotations > 0 ? riddle.circuit.controller.map : tip;
				Drawable d = o.controller.getIconDrawable(); 
				currentlyShownRewardItems[0] = new RewardItem(o.shortTitle, d, o.ID);
				currentlyShownRewardItems[1] = new RewardItem(Settings.getString("jdp_Continue"), null, -1);
				currentlyShownRewardType = 0;
				showCurrentlyActiveRewardItems(PlayingManager.getInstance().engineActivity);	
			}
			else {
				AlertDialog.Builder builder = new AlertDialog.Builder(PlayingManager.getInstance().engineActivity);
				builder.setTitle(Settings.getString("jdp_Success"));
				builder.setMessage(text);
				builder.setPositiveButton(Settings.getString("jdp_OK"),
					new DialogInterface.OnClickListener() {
				     	   public void onClick(DialogInterface dialog, int id) {
					              dialog.cancel();
					              tipBought(tip);
				     	   }
				    });
				tipDialog = builder.show();	
			}
		}
		else 
			tipBought(tip);
	}
	
	/**
	 * Offers only the first open tip, and only when its price does not exceed the circuit's gold;
	 * otherwise it shows a no-tips or not-enough-gold message.
	 */
	public void tipDialog() {
		if(isConcluded())
			return;
		AlertDialog.Builder builder = new AlertDialog.Builder(PlayingManager.getInstance().engineActivity);
		ArrayList<BagObject> tips = getOpenedTips();
		if(tips.size() <= 0) {
			builder.setTitle(Settings.getString("jdp_Oops"));
			builder.setMessage(Settings.getString("jdp_NoMoreTips"));
			builder.setPositiveButton(Settings.getString("jdp_OK"),
				new DialogInterface.OnClickListener() {
			     	   public void onClick(DialogInterface dialog, int id) {
				              dialog.cancel();
			     	   }
			    });
		}
		else {
			final BagObject tip = tips.get(0);
			if(tip.value > riddle.circuit.controller.gold.value) {
				builder.setTitle(Settings.getString("jdp_Oops"));
				builder.setMessage(
						String.format(Settings.getString("jdp_TipNeedGold"), riddle.circuit.controller.getGoldCustomText(2))
				);
				builder.setPositiveButton(Settings.getString("jdp_OK"),
					new DialogInterface.OnClickListener() {
				     	   public void onClick(DialogInterface dialog, int id) {
					              dialog.cancel();
				     	   }
				    });
			}
			else {
				builder.setTitle(Settings.getString("jdp_Warning"));
				builder.setMessage(
					String.format(Settings.getString("jdp_TipBuyConfirm"), tip.shortTitle, tip.value, riddle.circuit.controller.getGoldCustomText(tip.value))
				);
				builder.setNegativeButton(Settings.getString("jdp_Cancel"),
						new DialogInterface.OnClickListener() {
					          public void onClick(DialogInterface dialog, int id) {
					               dialog.cancel();
					          }
					    });
				builder.setPositiveButton(Settings.getString("jdp_OK"),
					new DialogInterface.OnClickListener() {
				     	   public void onClick(DialogInterface dialog, int id) {
					              dialog.cancel();
					              tipBuy(tip);
				     	   }
				    });
			}
		}
		builder.show();
	}
	
	public boolean isMapAnnotated() {
		return riddle.circuit.controller.isMapAnnotated(riddle);
	}
	
	/**
	 * Scans the rewards in order, and the first valid WIN or FAIL object decides: 1 wins, -1
	 * fails, 0 means neither. Example: a valid FAIL listed before a valid WIN gives -1.
	 */
	protected int doesItWinWithSpecialObject(long now) {
		int count = riddle.rewards.size();
		for(int i=0; i<count; i++) {
			final BagObject o = riddle.rewards.get(i);
			if(o.type == BagObject.OBJECT_TYPE_WIN && isRewardValid(o, now))
				return 1;
			if(o.type == BagObject.OBJECT_TYPE_FAIL && isRewardValid(o, now))
				return -1;
		}
		return 0;
	}
	
	/**
	 * In chain mode only the chain answer counts as open, because its inner answers are played
	 * through it.
	 */
	protected ArrayList<RiddleAnswer> getOpenAnswers() {
		ArrayList<RiddleAnswer> ret = new ArrayList<RiddleAnswer>();
		if(getChainAnswer() != null) {	
			if(getChainAnswer().controller.isOpened())
				ret.add(getChainAnswer());
		}
		else {
			int count = riddle.answers.size();
			for(int i=0; i<count; i++) {
				final RiddleAnswer a = riddle.answers.get(i);
				
				if(a.controller.isOpened())
					ret.add(a);
			}
		}
		return ret;
	}
	
	private int getAnswersMaxPoints() {
		int sum = 0;
		int c = riddle.answers.size();
		for(int i=0; i<c; i++) 
			sum += riddle.answers.get(i).pointsReward;
		return sum;
	}
	
	private boolean areAllAnswersSuccess() {
		int c = riddle.answers.size();
		for(int i=0; i<c; i++) 
			if(riddle.answers.get(i).controller.status != RiddleAnswerController.ANSWER_STATUS_SUCCESS)
				return false;
		return true;
	}
	
	/**
	 * Ignored once the riddle is concluded. Points are added first so that the special WIN/FAIL
	 * rewards see the new score. Example: with no special reward and no open answers, all answers
	 * succeeding wins and anything else fails. The flipper is refreshed only while the riddle
	 * stays open, since concluding handles its own refresh.
	 */
	public void answerOver(Context context, int pts, long now) {

		if(isConcluded())
			return;
		
		addPoints(pts);
		int special = doesItWinWithSpecialObject(now);
		if(special == 1) 
			win(context, now);
		else if(special == -1) 
			fail(context, now);
		else if(getOpenAnswers().size() <= 0) {
			if(areAllAnswersSuccess()) {
				win(context, now);
			}
			else
				fail(context, now);
		}
		if(!isConcluded())
			PlayingManager.getInstance().engineActivity.refreshCurrentFlipper();
	}
	
	public boolean shouldDisplayHelpMenuRemember() {
		if(isConcluded())
			return false;
		if(getOpenedTips().size() > 0)
			return true;
		if(riddle.compulsory == 0)
			return true;
		return false;
	}
	
	public RiddleAnswer getAnswerWithId(int answerId) {
		for(RiddleAnswer a : riddle.answers)
			if(a.ID == answerId)
				return a;
		return null;
	}
	
	/**
	 * Walks backwards so a removal does not shift the entries still to be checked.
	 */
	public void removeAllUnlockRewards() {
		int count = riddle.rewards.size();
		while(count > 0) {
			if(riddle.rewards.get(count-1).type == BagObject.OBJECT_TYPE_UNLOCK)
				riddle.rewards.remove(count-1);
			count --;
		}
	}
		

	private void readObject(ObjectInputStream in) throws NotActiveException,
		IOException, ClassNotFoundException {
		// Fields get their defaults before default deserialization fills in what the stream holds.
		defaults(false);
		in.defaultReadObject();
	}
	

	/**
	 * Writes a version number, then the fields, then the unlocked riddles as a count followed by
	 * IDs. readExternal must read in exactly this order.
	 */
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
	
		int version = 1;
		
		out.writeInt(version);
		
		out.writeInt(points);
		out.writeInt(gold);
		out.writeInt(lock);
		out.writeInt(solved);
		out.writeLong(readStartTime);

		out.writeLong(unlockedTime);
		out.writeLong(firstLockDelayMessageDisplay);
		out.writeLong(lastLockDelayMessageDisplay);
		out.writeUTF(unlockParameters);
		out.writeInt(unlockedButLockedWithDelay);

		int size = unlockedRiddles.size();
		out.writeInt(size);
		for (int i = 0; i < size; i++)
			out.writeInt(unlockedRiddles.get(i).ID);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {

		// Version 0 streams lack the delay fields, which then keep their current values.
		int version = in.readInt();
		points = in.readInt();
		gold = in.readInt();
		lock = in.readInt();
		solved = in.readInt();
		readStartTime = in.readLong();
		
		if(version >= 1) {
			unlockedTime = in.readLong();
			firstLockDelayMessageDisplay = in.readLong();
			lastLockDelayMessageDisplay = in.readLong();
			unlockParameters = in.readUTF();
			unlockedButLockedWithDelay = in.readInt();
		}
		
		unlockedRiddles = new ArrayList<CircuitRiddle>();
		int count = in.readInt();
		for (int i = 0; i < count; i++) {		
			int riddleId = in.readInt();
			// An ID that no longer exists in the circuit is skipped.
			CircuitRiddle r = riddle.circuit.controller.getRiddleWithId(riddleId);
			if(r != null)
				unlockedRiddles.add(r);
		}
	}
	
	/**
	 * Sums the points each answer's controller holds.
	 */
	public int getAnswersTotalPoints() {
		int ret = 0;
		for(int i=0; i<riddle.answers.size(); i++) 
			ret += riddle.answers.get(i).controller.points;	
		return ret;
	}
	
	
	public BagObject findInTips(int objectId) {
		for(BagObject o : riddle.tips) {
			if(o.ID == objectId)
				return o;
		}
		return null;
	}
	
	public BagObject findInRewards(int objectId) {
		for(BagObject o : riddle.rewards) {
			if(o.ID == objectId)
				return o;
		}
		return null;
	}
	
	public RiddleAnswer findInAnswers(int answerId) {
		for(RiddleAnswer a : riddle.answers) {
			if(a.ID == answerId)
				return a;
		}
		return null;
	}
	
	/**
	 * Returns a description of the first difference from another riddle, or null when they match.
	 * It checks the ID, then the tips, rewards and answers by count and by ID, delegating to each
	 * element's own compare.
	 */
	public String compare(CircuitRiddle r) {
		String diff;
		
		if(riddle.ID != r.ID)
			return "Riddle, different ID ("+riddle.ID+"<>"+r.ID+")";
		
		if(riddle.tips.size() != r.tips.size())
			return "Riddle #\"+r.ID+\", different tips count ("+riddle.tips.size()+"<>"+r.tips.size()+")";
		
		for(BagObject o : riddle.tips) {
			BagObject o2 = r.controller.findInTips(o.ID);
			if(o2 == null) 
				return "Riddle #\"+r.ID+\", tip object "+o.ID+"not found";
			else {
				diff = o.controller.compare(o2);
				if(diff != null)
					return diff;
			}
		}
		
		if(riddle.rewards.size() != r.rewards.size())
			return "Riddle #\"+r.ID+\", different rewards count ("+riddle.rewards.size()+"<>"+r.rewards.size()+")";
		
		for(BagObject o : riddle.rewards) {
			BagObject o2 = r.controller.findInRewards(o.ID);
			if(o2 == null) 
				return "Riddle #\"+r.ID+\", reward object "+o.ID+"not found";
			else {
				diff = o.controller.compare(o2);
				if(diff != null)
					return diff;
			}
		}
		
		if(riddle.answers.size() != r.answers.size())
			return "Riddle #\"+r.ID+\", different answers count ("+riddle.answers.size()+"<>"+r.answers.size()+")";
		
		for(RiddleAnswer a : riddle.answers) {
			RiddleAnswer a2 = r.controller.findInAnswers(a.ID);
			if(a2 == null) 
				return "Riddle #\"+r.ID+\", answer "+a.ID+"not found";
			else {
				diff = a.controller.compare(a2);
				if(diff != null)
					return diff;
			}
		}
		
		return null;
	}
	
	/**
	 * Clears progress only for a riddle not yet concluded; lock and delay state are kept through
	 * defaults(true).
	 */
	public void resetProgressIfNotCompleted() {
		if(!isConcluded()) {
			defaults(true);
			for(RiddleAnswer a : riddle.answers) 
				a.controller.resetProgress();
		}
	}
	
	protected boolean containsUnlockedRiddle(CircuitRiddle riddle) {
		for(CircuitRiddle r : unlockedRiddles) {
			if(r.ID == riddle.ID)
				return true;
		}
		return false;
	}
	
	
	
	/**
	 * Copies only the lock and unlock-delay fields from another riddle's controller.
	 */
	public void copyLiteState(CircuitRiddle riddle) {
		lock = riddle.controller.lock;
		unlockParameters = riddle.controller.unlockParameters;
		unlockedButLockedWithDelay = riddle.controller.unlockedButLockedWithDelay;
		unlockedTime = riddle.controller.unlockedTime;
		firstLockDelayMessageDisplay = riddle.controller.firstLockDelayMessageDisplay;
		lastLockDelayMessageDisplay = riddle.controller.lastLockDelayMessageDisplay;	
	}
	
	/**
	 * Also copies the outcome, points, gold and read time. Unlocked riddles are matched by ID
	 * within this circuit and added without duplicates, keeping any already present. Answers are
	 * matched by ID, and those without a match are skipped.
	 */
	public void copyState(CircuitRiddle riddle) {
		copyLiteState(riddle);
		solved = riddle.controller.solved;
		points = riddle.controller.points;
		gold = riddle.controller.gold;
		readStartTime = riddle.controller.readStartTime;
		
		for(CircuitRiddle r : riddle.controller.unlockedRiddles) {
			CircuitRiddle r2 = this.riddle.circuit.controller.getRiddleWithId(r.ID);
			if(r2 != null)
				if(!containsUnlockedRiddle(r2))
					unlockedRiddles.add(r2);
		}
		
		for(RiddleAnswer a : this.riddle.answers) {
			RiddleAnswer aa = riddle.controller.findInAnswers(a.ID);
			if(aa == null)
				continue;
			else {
				a.controller.copyState(aa);
			}
		}
	}
}
