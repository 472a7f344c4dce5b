/*
 * Drives one riddle answer through play. answerButtonClicked picks a path by the answer type: a
 * dialog, a dedicated answer activity, or an immediate result. Each path ends in rightAnswer or
 * wrongAnswer, which choose the popup to show and then call proceedRightAnswerToRiddleController
 * or proceedWrongAnswerToRiddleController. Those set the over flag and status, score points from
 * the answer's option string, and either notify the riddle controller or jump the circuit history.
 * They then chain to the next answer and broadcast an ANSWER_OVER event. Progress lives in mutable
 * public fields that are reset for replay, copied from another controller, and saved through
 * versioned Externalizable methods; the last shown dialog is tracked so dismissUI can close it.
 */
package com.oblavan.base.gamelogic;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;

import com.oblavan.base.ActivityReceiver;
import com.oblavan.base.ParamsManager;
import com.oblavan.base.PlayingManager;
import com.oblavan.base.PopupManager;
import com.oblavan.base.PopupManager.OnTextEntryClickListener;
import com.oblavan.base.Settings;
import com.oblavan.base.components.objects.OverlayCameraObjectActivity;
import com.oblavan.base.components.panorama.PanoramaCalibrageActivity;
import com.oblavan.base.components.riddles.AnswerLocationActivity;
import com.oblavan.base.components.riddles.AnswerLocationCompassActivity;
import com.oblavan.base.components.riddles.AnswerLocationUnlockActivity;
import com.oblavan.base.components.riddles.ClickableImageAnswerActivity;
import com.oblavan.base.components.riddles.ClickableImageController;
import com.oblavan.base.components.riddles.ClickableSimpleImageAnswerActivity;
import com.oblavan.base.components.riddles.ColouringAnswerActivity;
import com.oblavan.base.components.riddles.DotLinkingGameAnswerActivity;
import com.oblavan.base.components.riddles.DynPuzzleAnswerActivity;
import com.oblavan.base.components.riddles.EmbeddedQcmAnswerActivity;
import com.oblavan.base.components.riddles.MemoryAnswerActivity;
import com.oblavan.base.components.riddles.PuzzleAnswerActivity;
import com.oblavan.base.components.riddles.ScratchGameAnswerActivity;
import com.oblavan.base.components.riddles.SimpleAr3dAnswerActvity;
import com.oblavan.base.components.riddles.WebAnswerActivity;
import com.oblavan.base.data.BagObject;
import com.oblavan.base.data.CircuitRiddle;
import com.oblavan.base.data.RiddleAnswer;
import com.oblavan.def.R;
import com.oblavan.furetutils.CircuitFileManager;
import com.oblavan.furetutils.MeasureUtils;
import com.oblavan.furetutils.Point2D;
import com.oblavan.furetutils.Strings;
import com.oblavan.furetutils.components.popupbravo.PopupBravoManager;
import com.vuforia.liveart.VideoPlayback;
import com.vuforia.liveart.VideoPlaybackOriginal;

import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.NotActiveException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Persists through writeExternal/readExternal, so only the progress fields listed there survive,
 * not the RiddleAnswer link; the options manager and getFirstOptionsVariable used by the option
 * getters come from BaseController.
 */
public class RiddleAnswerController extends BaseController implements Externalizable
{

	/**
	 * Picks how wrongAnswer presents a failure while attempts remain. NONE shows nothing and goes
	 * straight to the riddle controller. POPUP_RETRY offers a retry that relaunches the answer.
	 * POPUP_INFO only shows the message and leaves the answer open. POPUP_RETRY_NOTIFY_ANSWER
	 * offers retry/cancel but fires ANSWER_RETRY_CONFIRM/CANCEL events instead of relaunching.
	 * Once no attempts remain, every type except NONE shows one final popup.
	 */
	public enum WrongUserInterfaceType
	{
	   NONE,
	   POPUP_RETRY,
	   POPUP_INFO,
	   POPUP_RETRY_NOTIFY_ANSWER,
	}
	
	/**
	 * The model this controller drives. Its type selects nearly every branch below, and its
	 * circuitRiddle link reaches the owning riddle and circuit controllers.
	 */
	RiddleAnswer answer;
	public int type;
	/**
	 * Positive once the answer is finished. Both proceed methods return at once when it is
	 * positive, so a finished answer is not scored or reported again until a reset clears it.
	 */
	public int over;
	public int maxAttempts;
	/**
	 * Failed tries, counted by wrongAnswer only when no explicit message is passed, and compared
	 * with answer.maxAttempts to decide whether a retry is still allowed.
	 */
	public int attempts;
	/**
	 * Score for this answer. On success it is computed from answer.pointsReward minus
	 * option-driven penalties; on final failure it is only raised to the MIN_POINTS_REWARD floor.
	 */
	public int points;
	public int pointsReward;
	public String options;
	/**
	 * User responses. appendState joins them with '#', while free answers and eval fields store a
	 * single value. getAnswerDetailsForReport returns it for some types and writeExternal persists
	 * it.
	 */
	public String state;
	/**
	 * Set to "COMPULSORY" by the eval validation when this field is required but empty, and
	 * cleared when it is filled.
	 */
	public String errorState;
	public ArrayList<String> choices;
	public ArrayList<String> correctAnswers;
	public int ID;
	/**
	 * Holds one of the ANSWER_STATUS_* constants below. It is set to success or failure only when
	 * an answer is closed as over.
	 */
	public int status;

	/**
	 * Becomes 1 when help is launched, so launchAndBuyHelp does not charge gold a second time.
	 * resetForReplay keeps it; defaults clears it.
	 */
	public int helpAcquired;

	/**
	 * Second failure counter. getBestAttemptsCount penalizes a right answer by the larger of this
	 * and attempts.
	 */
	public int insideAttempts;
	
	static public int ANSWER_STATUS_UNDONE = 0;
	static public int ANSWER_STATUS_SUCCESS = 1;
	static public int ANSWER_STATUS_FAILURE = -1;

	
	/**
	 * The dialog shown most recently by this controller, or null after it was dismissed.
	 */
	private Dialog pendingDialog = null;
	

	// ***************************************************************************************
	// ***************************************************************************************
	//	    				Constructor / Defaults
	// ***************************************************************************************
	// ***************************************************************************************

	public RiddleAnswerController(RiddleAnswer answer)
	{
		this.answer = answer;
		// Starts with blank progress: no points, no attempts, not over, status undone.
		defaults();
	}

	/**
	 * Clears every progress field, including answerTestTime, insideAttempts and helpAcquired.
	 * resetForReplay leaves those three alone.
	 */
	private void defaults()
	{
		points = 0;
		attempts = 0;
		over = 0;
		status = ANSWER_STATUS_UNDONE;
		insideAttempts = 0;
		answerTestTime = 0;
		errorState = ""; // used for eval
		state = ""; // used for answer / eval
		helpAcquired = 0;
	}
	
	/**
	 * Clears the per-play progress so a solved answer can be played again, keeping the help flag,
	 * insideAttempts and the last test time.
	 */
	public void resetForReplay()
	{
		attempts = 0;
		points = 0;
		// Zeroing maxAttempts on the shared model makes retries unlimited from then on:
		// getRemainingAttempts returns -1 and doesItRemainAttempts returns true. CLICK_IMAGE_JSON
		// answers keep their configured limit across replays.
		if (this.answer.type != RiddleAnswer.ANSWER_TYPE_CLICK_IMAGE_JSON)
		{
			this.answer.maxAttempts = 0;
		}
		
		over = 0;
		status = ANSWER_STATUS_UNDONE;

		
		state = ""; // used for answer / eval
		errorState = ""; // used for eval
		
		// on conserve l'info d'aide
	}
	
	/**
	 * Full reset, unlike resetForReplay, which also forgets that help was acquired.
	 */
	public void resetProgress() 
	{
		this.defaults();
		
	}

	
	// ***************************************************************************************
	// ***************************************************************************************
	//	    						Answer actions
	// ***************************************************************************************
	// ***************************************************************************************

	public ArrayList<Location> getGoalLocations()
	{
		// Only GPS position and compass answers have targets; every other type gets null.
		if ((this.answer.type == RiddleAnswer.ANSWER_TYPE_GPS_POSITION)||
			(this.answer.type == RiddleAnswer.ANSWER_TYPE_GPS_COMPASS))
		{
			// new way: "objectives"
			ArrayList<String> objectives = this.answer.correctAnswers;
			// Targets default to the correctAnswers list itself. When the '#'-joined raw answers
			// parse as a JSON object with an "objectives" string, that string split on '#'
			// replaces them. A parse failure is only printed, and the plain list is used.
			try
			{
				String obj;
				obj = new JSONObject(this.getRawCorrectAnswers()).getString("objectives");
				objectives = new ArrayList<String>();
				objectives.addAll( Arrays.asList( obj.split( "#" ) ) );

			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			
	        int count = objectives.size();			
	        
	        ArrayList<Location> ret = new ArrayList<Location>();
	        
	        for (int i = 0; i < count; i++)
	        {
	        	// Each objective reads "latitude|longitude|accuracy", with accuracy in metres as
	        	// Location.setAccuracy expects. For example, "10.5|20.25|30" gives a zone of 30 m
	        	// radius. A missing field or a non-number throws out of this method.
	        	String[] elts = objectives.get(i).split("\\|");
        		
        		Location l = new Location("");
        		l.setLatitude(Double.parseDouble(elts[0]));
        		l.setLongitude(Double.parseDouble(elts[1]));
        		l.setAccuracy(Float.parseFloat(elts[2]));
        		ret.add(l);
        	}
	        
	        return ret;
		}
		return null;
	}
	
	/**
	 * For GPS unlock answers, each correct answer reads "lat|lon|accuracy|riddleId|audio|text". A
	 * zone is returned only if the circuit has a riddle with that id, that riddle is not
	 * concluded, and it is not this answer's own riddle, so zones drop out as their riddles are
	 * finished. Other types get null.
	 */
	public ArrayList<LocationUnlockZone> getOpenedGoalLocations()
	{
		if (this.answer.type == RiddleAnswer.ANSWER_TYPE_GPS_UNLOCK)
		{
			int count = this.answer.correctAnswers.size();
	        
	        ArrayList<LocationUnlockZone> ret = new ArrayList<LocationUnlockZone>();
	        
	        for (int i = 0; i < count; i++)
	        {
	        	String[] elts = this.answer.correctAnswers.get(i).split("\\|");
        		
        		Location l = new Location("");
        		l.setLatitude(Double.parseDouble(elts[0]));
        		l.setLongitude(Double.parseDouble(elts[1]));
        		l.setAccuracy(Float.parseFloat(elts[2]));
        		LocationUnlockZone z = new LocationUnlockZone();
        		z.location = l;
        		z.riddleId = Integer.parseInt(elts[3]);
        		z.audio = elts[4];
        		z.text = elts[5];
        		
        		
    			CircuitRiddle r = this.answer.circuitRiddle.circuit.controller.getRiddleWithId(z.riddleId);
    			if ((r!=null)&&(r.controller.isConcluded() == false)&&(r.ID != answer.circuitRiddle.ID))
    			{
    				ret.add(z);
    			}
	        }
	        
	        return ret;
		}
		return null;
	}
	
	/**
	 * Both sides are lowercased, trimmed and passed through Strings.removeAccents before an exact
	 * comparison, so "  Paris " matches a stored "paris". An empty correctAnswers list never
	 * matches.
	 */
	private boolean isCorrectTextAnswer(String s)
	{
		s = Strings.removeAccents(s.toLowerCase().trim());
		
        int count = this.answer.correctAnswers.size();
        for (int i = 0; i < count; i++)
        {
			String goodAnswer = Strings.removeAccents(this.answer.correctAnswers.get(i).toLowerCase().trim());
            if (goodAnswer.equals(s))
                return true;
		}
		return false;
	}
	
	/**
	 * Returns 1 when location2 lies strictly inside location1's accuracy radius, -1 when it is
	 * farther than both accuracies added, and 0 in between. With a goal accuracy of 30 m and a
	 * user accuracy of 20 m: 25 m gives 1, 40 m gives 0, 60 m gives -1.
	 */
	public static int match(Location location1, Location location2)
	{
		float distance = location1.distanceTo(location2);
		
		if (distance < location1.getAccuracy())
        	return 1;

		if (distance > location1.getAccuracy() + location2.getAccuracy())
        	return -1;

        return 0;
	}
		
	public int isCorrectLocation(Location location)
	{
		// The goal list is parsed again from the answer data on every call.
		ArrayList<Location> goalLocations = getGoalLocations();
		
		// 1 : in at least one location
		// 0 : in no location, but not in error for at least one location
		// -1 : in error for every location
		int intersection = -1;

        int count = goalLocations.size();
        for (int i = 0; i < count; i++)
        {
        	int res = match(goalLocations.get(i),location);
        	
        	if (res==1) // at least one point close
        	{
        		return 1;
        	}
        	else if (res != -1)
        	{
        		// not in error, not in contact
        		intersection = 0;
        	}
        }
        
        return intersection;
	}

    /**
     * The dismiss listener clears the field only if it still points at the dialog being dismissed,
     * so a late dismissal of an older dialog cannot drop a newer pending one.
     */
    private void setPendingDialog(Dialog dialog)
    {
    	this.pendingDialog = dialog;
		this.pendingDialog.setOnDismissListener(new OnDismissListener()
		{
			public void onDismiss(DialogInterface dialog) 
			{
				if (pendingDialog == dialog)
					pendingDialog = null;
			}
		});    	
    }
    
	/**
	 * Any input counts as right here. With choices, the picked item replaces state before
	 * answerTypeNext. Without choices, a text entry is prefilled with the previous state, or
	 * offers the first correct answer as a suggestion, and any submitted text, even blank, is
	 * accepted.
	 */
	private void answerFreeAnswer()
	{
        int count = this.answer.choices.size();        
        if (count > 0)
        {
            CharSequence[] items = new CharSequence[count];
            for (int i = 0; i < items.length; i++)        	
            	items[i] = (String) this.answer.choices.get(i);    
            
            // liste de choix
            OnClickListener listener = new OnClickListener()
            {
				@Override
        		public void onClick(DialogInterface dialog,int which)
        		{
					// A negative which is a dialog button constant, not a list position, so it
					// records nothing.
					if (which >=0)
					{
						state = items[which]+"";
						answerTypeNext();
					}        			
        		}
        	};

    		Dialog dialog = PopupManager.getInstance().listChoice(PlayingManager.getInstance().engineActivity, getAttemptsTTitle(),
                    items, listener, true);
    		setPendingDialog(dialog);
        }
        else
        {
    		// Champ libre
            String defaultValue = null;
            String suggestedValue = null;
            if (state != null && state.length() != 0)
                defaultValue = this.state; // pre-filled for free answer continuation
            else if (this.answer.correctAnswers.size() > 0)
                suggestedValue = this.answer.correctAnswers.get(0);
            
            Dialog dialog = PopupManager.getInstance().textEntry(PlayingManager.getInstance().engineActivity,
            		this.answer.title + this.getAttemptsTextSuffix(), defaultValue, suggestedValue,
                    Settings.getString("jdp_Submit"), Settings.getString("jdp_Cancel"),
                    new OnTextEntryClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which,
								String text) {
                            dialog.cancel();
							state = text;
                            answerTypeNext(); // any free text answer is correct, but its recorded in state for report
							
						}
					}, null, 200);

    		setPendingDialog(dialog);
        }	    	
	}
	
	/**
	 * Every submission is appended to state before it is judged, so the report lists all tries,
	 * wrong ones included.
	 */
	private void answerWithTextEntry()
	{
		Dialog dialog = PopupManager.getInstance().textEntry(PlayingManager.getInstance().engineActivity,
        		this.answer.title + this.getAttemptsTextSuffix(), "", null,
                Settings.getString("jdp_Submit"), Settings.getString("jdp_Cancel"),
                new PopupManager.OnTextEntryClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which, String text) 
					{
						dialog.cancel();

						appendState(text);
						
						// A right answer shows description slot 0 or the default bravo. A wrong
						// one goes through POPUP_RETRY, which uses description slot 1 for this
						// type.
						if (isCorrectTextAnswer(text))
						{
							rightAnswer(true, false, -1);
						}
						else
						{
							wrongAnswer(true,-1);
						}
						
					}
				}, null, -1);
		setPendingDialog(dialog);
		
	}
	
	/**
	 * Closes the tracked dialog if one is showing. Its dismiss listener then resets pendingDialog
	 * to null.
	 */
	public void dismissUI()
	{
		if (pendingDialog != null)
			pendingDialog.dismiss();
	}

	/**
	 * Delegates wholly to the riddle controller, passing null where chainAnswerIfNecessary passes
	 * the answer that just finished.
	 */
	protected void answerTypeChainAnswers() 
	{
		this.answer.circuitRiddle.controller.playChainedAnswersOrTerminateChainAnswersAnswer(null);		
	}

	
	/**
	 * An index outside the choices does nothing. The chosen index is also passed as the message
	 * index, so a right or wrong choice shows the description slot with the same number; with
	 * description "A#B#C", picking item 2 shows "C".
	 */
	public void answerQCMItem(int which)
	{
        int count = this.answer.choices.size();
        if (which >= 0 && which < count)
        {
            String theChoice = this.answer.choices.get(which);
            
            // enregistrement du choix comme reponse pour cette question (win or not)
			appendState(theChoice);

			if (isCorrectTextAnswer(theChoice))
            {
                rightAnswer(true, false, which);
            }
            else
            {
                wrongAnswer(true,which);
            }	            	
        }
	}

	/**
	 * Final answer, when HtmlEmbedded Activity tries to answer with a choice from a QCM
	 * if fail, the retry popup notifies the answer activity instead of retrying directly
	 */
	public void answerStandaloneEmbeddedQCM(int which, Activity launchingActivity)
	{
        int count = this.answer.choices.size();
        if (which >= 0 && which < count)
        {
            // Only the popup host and the failure mode differ from answerQCMItem: popups appear
            // over launchingActivity, and a wrong choice fires retry/cancel events instead of
            // relaunching the list.
            final String theChoice = this.answer.choices.get(which);
            
            // enregistrement du choix comme reponse pour cette question (win or not)
			appendState(theChoice);
			
			if (isCorrectTextAnswer(theChoice))
            {
				rightAnswer(launchingActivity, true, false, which,true);
            }
            else
            {
            	wrongAnswer(launchingActivity, WrongUserInterfaceType.POPUP_RETRY_NOTIFY_ANSWER, which, null);
            	
            }	            	
        }
	}
	
	// ***************************************************************************************
	// ***************************************************************************************
	//	    						EVAL
	// ***************************************************************************************
	// ***************************************************************************************
	
	public  boolean isEvalCompulsory()
	{
		// Only note, free text and radio answers can be required. They are required when their
		// first correct answer is "compulsary" or "compulsory"; both spellings are accepted.
		if ((this.answer.type != RiddleAnswer.ANSWER_TYPE_NOTE) && (this.answer.type != RiddleAnswer.ANSWER_TYPE_FREE_TEXT) && (this.answer.type != RiddleAnswer.ANSWER_TYPE_RADIO))
			return false;
		
		
		// Champ libre, Note, Radio
	    // si asterisk, suivant que l'etat soit defini, alors isEval valide ou pas
		return  (this.answer.correctAnswers.get(0).equals("compulsary"))||
				(this.answer.correctAnswers.get(0).equals("compulsory")) ;
	}
	
	/**
	 * Answers of other types and optional fields always pass. A required field passes only when
	 * state holds a non-empty value.
	 */
	public boolean isEvalValid()
	{
		if ((this.answer.type != RiddleAnswer.ANSWER_TYPE_NOTE) && (this.answer.type != RiddleAnswer.ANSWER_TYPE_FREE_TEXT) && (this.answer.type != RiddleAnswer.ANSWER_TYPE_RADIO))
			return true;
		
		// champ normal = ok
		if (!this.isEvalCompulsory())
			return true;
		
		// champ libre, Note, Radio
	    // si asterisk, suivant que l'etat soit defini, alors isEval valide ou pas
		return  (this.state != null) && (this.state.length() > 0);
	}

	
	// Note, Radio
	private void evalChoice(String choice)
	{
		// Selecting an eval item only records it; the answer is completed later by the validation
		// answer, not here.
		state = choice;
		errorState = "";
		
		// rafraichir la vue pour qu'elle affiche le bon smiley !!
		refreshView();
	}
	
	private void refreshView()
   {
	}
	
	/**
	 * Called on sibling answers by answerTypeEvalValidation to mark or clear a missing required
	 * field.
	 */
	private void setError(String err)
	{
		errorState = err;
	}
	
	private void answerTypeEvalNote()
	{
	    // The second correct answer holds the scale size, e.g. "5" lists the items "1" to "5". A
	    // non-numeric value throws NumberFormatException.
	    int count = Integer.parseInt(this.answer.correctAnswers.get(1));
	    CharSequence[] items = new CharSequence[count];
	    for (int i = 0; i < count; i++)
	    {            	
	        items[i] = ""+(i+1);
	    }

	    // liste de choix
	    OnClickListener listener = new OnClickListener()
	    {
			@Override
    		public void onClick(DialogInterface dialog,int which)
    		{
				evalChoice(items[which]+"");
				
    		}
    	};
        
		Dialog dialog = PopupManager.getInstance().listChoice(PlayingManager.getInstance().engineActivity, 
        		getAttemptsTTitle(),items,listener,true);
		setPendingDialog(dialog);
	}
	
	/**
	 * Like the note scale, but the items are the answer's choices, and picking one only stores it
	 * in state.
	 */
	private void answerTypeEvalRadio()
	{
        int count = this.answer.choices.size();        
        CharSequence[] items = new CharSequence[count];
        for (int i = 0; i < items.length; i++)        	
        	items[i] = (String) this.answer.choices.get(i);    
        
        // liste de choix
        OnClickListener listener = new OnClickListener()
        {
			@Override
    		public void onClick(DialogInterface dialog,int which)
    		{
				evalChoice(items[which]+"");
				
    		}
    	};
    	
        Dialog dialog = PopupManager.getInstance().listChoice(PlayingManager.getInstance().engineActivity, getAttemptsTTitle(),items,listener,true);
        setPendingDialog(dialog);
	}

	/**
	 * Slot 0 of correctAnswers holds the compulsory flag, so a suggestion comes from slot 1, and
	 * only when no previous text exists.
	 */
	private void answerTypeEvalFreeText() 
	{
		String text = null;
		String suggestion = null;
	    // Champ libre
	    if (this.state != null && this.state.length() != 0)
	    	text = this.state; // pre-filled
        else if (this.answer.correctAnswers.size() > 1)
        {
            suggestion = answer.correctAnswers.get(1);
        }   
	    
	    Dialog dialog = PopupManager.getInstance().textEntry(PlayingManager.getInstance().engineActivity,
	    		this.answer.title + this.getAttemptsTextSuffix(), text, suggestion,
	                Settings.getString("jdp_Submit"), 
	                Settings.getString("jdp_Cancel"), 
	        new OnTextEntryClickListener()
		    {
		
						@Override
						public void onClick(DialogInterface dialog, int which,
								String text) {
                            dialog.cancel();
                            // The submitted text replaces the stored value and clears any
                            // COMPULSORY error, but the answer is not marked as answered.
                            state = text;
                            errorState = "";
							
							// rafraichir la vue pour qu'elle affiche le bon smiley !!
							refreshView();
							
						}
					}, 
	        null, 200);
	    setPendingDialog(dialog);

	}

	/**
	 * Checks every answer of the riddle, this one included, so each required field left empty is
	 * flagged before anything proceeds.
	 */
	private void answerTypeEvalValidation()
	{
		// verifier que tous les controles sont valides
		int nbError = 0;
		ArrayList<RiddleAnswer> answers = this.answer.circuitRiddle.answers;
		for (RiddleAnswer a : answers )
		{
			if (!a.controller.isEvalValid())
			{
				nbError++;
				a.controller.setError("COMPULSORY");
			}
			else
			{
				a.controller.setError("");
			}
		}
		
		if (nbError==0)
		{
			// On the riddle that is last in order, the player confirms the jdp_FormWarning message
			// first; otherwise the validation answer completes at once through answerTypeNext.
			if (this.answer.circuitRiddle.controller.isLastOrderRiddle())
			{
				PopupManager.getInstance().confirm(
					PlayingManager.getInstance().engineActivity,
					Settings.getString("jdp_FormWarning"),
					null,
					null,
					Settings.getString("jdp_FormWarningConfirm") ,
					new OnClickListener() {										
						@Override
						public void onClick(DialogInterface dialog,int which){
							answerTypeNext();
						}
					}
					);
			}
			else
			{
				answerTypeNext();
			}
		}
		else
		{
			// error message : il faut remplir la totalite du formulaire !
			PopupManager.getInstance().info(
					PlayingManager.getInstance().engineActivity,null
					, Settings.getString("jdp_FormError"),
					null);
			// refresh vue
			refreshView();
		}
	}

	// Liste de choix simple
    private void answerWithItemList()
    {
    	// A non-empty HTML embedded QCM style in the settings launches the embedded QCM activity
    	// instead of the native list dialog.
    	if (Settings.getInstance().getHtmlEmbeddedQcmStyle().length() > 0)
    	{
    		EmbeddedQcmAnswerActivity.launch(answer);
    	}
    	else
    	{
	        int count = this.answer.choices.size();        
	        CharSequence[] items = new CharSequence[count];
	        for (int i = 0; i < items.length; i++)        	
	        	items[i] = (String) this.answer.choices.get(i);    
	        
	        // liste de choix
	        OnClickListener listener = new OnClickListener()
	        {
				@Override
        		public void onClick(DialogInterface dialog,int which)
        		{
					answerQCMItem(which);
        		}
        	};
        
	        Dialog dialog = PopupManager.getInstance().listChoice(PlayingManager.getInstance().engineActivity, getAttemptsTTitle(),items,listener,true);
    		setPendingDialog(dialog);
    	}
    }
	
    
    /**
     * Completes as right and shows a popup only when a custom right-answer message exists
     * (useCustom is true).
     */
    private void answerTypeNext()
    {
    	rightAnswer(true,true, -1);
    }
    
    /**
     * Embedded QCM answers are not relaunched from here.
     */
    protected void wrongAnswerRetry()
    {
    	if (this.answer.type != RiddleAnswer.ANSWER_TYPE_EMBEDDED_QCM)
    		answerButtonClicked();
    }
    
	public void autoLaunchAnswer()
    {
		// A concluded riddle is reset first, so auto-launch always starts a fresh attempt; the
		// riddle is then recorded as the circuit's last auto-launched riddle.
		if (this.answer.circuitRiddle.controller.isConcluded())
		{
			this.answer.circuitRiddle.controller.resetForReplay();
		}
		
		answerButtonClicked();
		this.answer.circuitRiddle.circuit.controller.lastRiddleAutoLaunch = this.answer.circuitRiddle;
    }
    
	public void answerButtonClicked()
	{
		// On a solved riddle that allows retries, only this answer is reset, except for type 27,
		// which resets all answers of the riddle. The check reads answer.type, as the switch
		// below does.
		if ((this.answer.circuitRiddle.controller.wasAlreadySolvedWhenStarted)&&
			(this.answer.circuitRiddle.possibleRetry == 1))
		{
			// if retry, then reset answer before launch
			
			if (this.answer.type != RiddleAnswer.ANSWER_TYPE_CHAIN_ANSWERS)
				resetForReplay();
			else
				this.answer.circuitRiddle.controller.resetForReplay(); // all answers of the riddle

			
			
		}
		
		// Answer types not listed below do nothing when the button is pressed.
		switch (this.answer.type)
		{
			case RiddleAnswer.ANSWER_TYPE_TEXT_ENTRY:
				this.answerWithTextEntry();
				break;
			case RiddleAnswer.ANSWER_TYPE_CHOICES:
			case RiddleAnswer.ANSWER_TYPE_EMBEDDED_QCM:	
				this.answerWithItemList();
				break;
			case RiddleAnswer.ANSWER_TYPE_GPS_POSITION:
				AnswerLocationActivity.launch(this.answer);
				break;
			case RiddleAnswer.ANSWER_TYPE_GPS_COMPASS:
				AnswerLocationCompassActivity.launch(this.answer);
				break;
				
			case RiddleAnswer.ANSWER_TYPE_BUY:
				this.answer.circuitRiddle.controller.tipDialog();
				break;
				
			case RiddleAnswer.ANSWER_TYPE_WEB:
				WebAnswerActivity.launch(this.answer);
				break;
			case RiddleAnswer.ANSWER_TYPE_CLICK_IMAGE:
				ClickableImageAnswerActivity.launch(this.answer);
				break;

			case RiddleAnswer.ANSWER_TYPE_PUZZLE:
				PuzzleAnswerActivity.launch(this.answer);
				break;
			case RiddleAnswer.ANSWER_TYPE_SIMPLE_CLUE:
				// A clue that is already over shows its right-answer message again in a popup that
				// only closes. Otherwise the clue completes at once, with a popup only if a custom
				// message exists.
				if (this.over > 0)
				{
					advancedBravoWrongPopupMsg(PlayingManager.getInstance().engineActivity, getRightAnswerMessage(-1), new OnClickListener()
					{
						@Override
						public void onClick(DialogInterface di,int which)
						{
	                        if (di != null)
	                            di.cancel();							
						}
					});						
				}
				else
				{
					rightAnswer(true,true,-1);
				}

				break;


			case RiddleAnswer.ANSWER_TYPE_PUZZLE_DYNAMIC:
				DynPuzzleAnswerActivity.launch(answer,true);
				break;
			case RiddleAnswer.ANSWER_TYPE_PARAMETER: // system parameter
				answerUserParam();
				break;
			case RiddleAnswer.ANSWER_TYPE_GPS_UNLOCK:
				AnswerLocationUnlockActivity.launch(this.answer);
				break;
				
			case RiddleAnswer.ANSWER_TYPE_NOTE: // note
				answerTypeEvalNote();
				break;
			case RiddleAnswer.ANSWER_TYPE_FREE_TEXT: // free text
				answerTypeEvalFreeText();
				break;
			case RiddleAnswer.ANSWER_TYPE_EVAL_VALIDATION: // Validation
				answerTypeEvalValidation();
				break;
			case RiddleAnswer.ANSWER_TYPE_RADIO: // radio
				answerTypeEvalRadio();
				break;
				
			case RiddleAnswer.ANSWER_TYPE_ADVANCED_RA:
			case RiddleAnswer.ANSWER_TYPE_AR_CHECK:
            	// arWarning returns true when it has shown a warning whose button launches AR, so
            	// AR starts once in either case.
            	if (!arWarning(new OnClickListener()
            	{
            		@Override
            	    public void onClick(DialogInterface dialog, int which)
            		{
            			launchAR();
            	    }
            	}))
         	    	launchAR();
				break;

			case RiddleAnswer.ANSWER_TYPE_CLICK_IMAGE_JSON:
				// The first correct answer is parsed with files resolved from the circuit's base
				// directory. A panorama goes to calibration with its background JSON, a simple
				// image to its own activity, and anything else does nothing.
				String string = answer.correctAnswers.get(0);
				ClickableImageController clickableControler = new ClickableImageController(string, "", new CircuitFileManager(Settings.getInstance().getCircuitBaseDirectory(this.answer.circuitRiddle.circuit)));
				if(clickableControler.isPanorama()){
					PanoramaCalibrageActivity.playPanoramaCalibrage(((JSONObject) clickableControler.getBackground()).toString(), this.answer);
				}
				else if(clickableControler.isSimpleImage()){
					ClickableSimpleImageAnswerActivity.launch(this.answer);
				}
				break;
				
			case RiddleAnswer.ANSWER_TYPE_MEMORY_GAME:
				MemoryAnswerActivity.launch(answer);
				break;
			case RiddleAnswer.ANSWER_TYPE_SCRATCH_GAME:
				ScratchGameAnswerActivity.launch(this.answer);
				break;
			case RiddleAnswer.ANSWER_TYPE_DOT_LINKING_GAME:
				DotLinkingGameAnswerActivity.launch(this.answer);
				break;
				
				
			case RiddleAnswer.ANSWER_TYPE_FREE_ANSWER: // free answer
				answerFreeAnswer();
				break;
			case RiddleAnswer.ANSWER_TYPE_CHAIN_ANSWERS: // CHAIN answer
				answerTypeChainAnswers();
				break;
			
			case RiddleAnswer.ANSWER_TYPE_COLOURIING_GAME:
				ColouringAnswerActivity.launch(this.answer);
				break;
				
			case RiddleAnswer.ANSWER_TYPE_SIMPLE_AR_3D:
				if (!arWarning(new OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						SimpleAr3dAnswerActvity.launch(answer);
					}
				}))
					SimpleAr3dAnswerActvity.launch(answer);
				break;
				
		}
	}
	
	protected boolean arWarning(OnClickListener listener)
	{
		// pas de pref = on teste systematiquement si AR_GAME_POPUP_WARNING
		// pref a 1 = ne reteste pas
		
		boolean bUsePopup = ParamsManager.getInstance().AR_GAME_POPUP_WARNING();
		// Without the AR_GAME_POPUP_WARNING parameter, no warning is shown and false is returned.
		if (bUsePopup)
		{
			Integer bBeenShown = Settings.getInstance().sharedPreferencesReadInt("AR_GAME_POPUP_WARNING", "AR_GAME_POPUP_WARNING",0);
			// AR_GAME_POPUP_WARNING_EVERYTIME ignores the stored "shown" flag, so the warning
			// appears on every launch.
			if (ParamsManager.getInstance().AR_GAME_POPUP_WARNING_EVERYTIME())
				bBeenShown = 0;
			
			if (bBeenShown != 1)
			{
				PopupManager.getInstance().info(PlayingManager.getInstance().engineActivity, 
						Settings.getString(R.string.jdp_Warning),	
						Settings.getString("jdp_ar_warning_message"), 
						null,
						listener);
				
				// Marks the warning as shown in the shared preferences, which suppresses it next
				// time unless the every-time parameter is set.
				Settings.getInstance().sharedPreferencesWriteInt(1, "AR_GAME_POPUP_WARNING", "AR_GAME_POPUP_WARNING");
				
				return true;
			}
		}
		return false;
	}
	
    /**
     * Launches the Original Vuforia Video Player Application.
     */
    protected void launchAROriginal()
    {
        Intent in = new Intent(PlayingManager.getInstance().engineActivity, VideoPlaybackOriginal.class);
        PlayingManager.getInstance().engineActivity.startActivity(in);
    }

    
    public void launchAR()
    {
    	// VideoPlayback gets noUseCorrect false only when the first correct answer is a non-empty
    	// name ending in ".xml", e.g. "targets.xml"; an empty list or any other value gives true.
    	boolean noUseCorrect = (this.answer.correctAnswers.size() == 0) ||
				(this.answer.correctAnswers.get(0).length() == 0) ||
				(!this.answer.correctAnswers.get(0).endsWith(".xml")); 
		VideoPlayback.launch(this.answer,true, noUseCorrect);
    }
    
    public Point2D getWithoutARTargetSize()
    {
		// Defaults to the device size. A first correct answer of "w|h" overrides it, e.g.
		// "640|480" gives (640, 480); a value without '|' keeps the device size.
		Point2D r = new Point2D(MeasureUtils.getDeviceWidth(), MeasureUtils.getDeviceHeight());
		if (this.answer.correctAnswers.size() > 0)
		{
			String[] elements = this.answer.correctAnswers.get(0).split("\\|");
			if (elements.length > 1)
			{
				r = new Point2D(Float.parseFloat(elements[0]), Float.parseFloat(elements[1]));
			}
		}
		return r;
    }    

	public boolean webResult(String result)
	{
		// "OK" completes as right, "KO" counts a wrong try with the retry popup, and true reports
		// that the result was handled. Null or any other text changes nothing and returns false.
		if (result==null)
			return false;

		
		if (result.equals("OK"))
		{
			rightAnswer(true,false, -1);
			return true;
		}
		else if (result.equals("KO"))
		{
			wrongAnswer(true,-1);
			return true;
		}
		return false;
	}

	
	
	public void userParamImage(Bitmap picture)
	{
		UserParameter p = getUserParameter();
		
	    // image
	    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	    // PNG is lossless, so the quality argument of 100 has no effect on the output.
	    picture.compress(Bitmap.CompressFormat.PNG, 100, bytes);
	    
	    // destination
		String circuitBaseDir = "circuit"+this.answer.circuitRiddle.circuit.ID;
		// The image goes to "circuit<ID>/files/<value2>" under the app's private files directory;
		// missing parent folders are created first.
		File imgDir = PlayingManager.getInstance().engineActivity.getFileStreamPath(circuitBaseDir);
		File path = new File(imgDir,"files/" + p.value2);
	    
        File to = path.getParentFile();        
        if (!to.exists())
            to.mkdirs();
	            
	    FileOutputStream fo;
	    try {
	        fo = new FileOutputStream(path);
	        fo.write(bytes.toByteArray());
	        fo.flush(); 
	        fo.close();
	    } catch (FileNotFoundException e) {
	        e.printStackTrace();
	    } catch (IOException e) {
	        e.printStackTrace();
	    }
	    p.captured();
	    
	    // The answer completes silently only while it is still open, i.e. not over and with
	    // attempts left.
	    if (this.isOpened())
		{
			rightAnswer(false,false, -1);
		}
	}
	
	protected void answerUserParam()
	{
		// A parameter that is neither text nor image shows nothing.
		final UserParameter p  = getUserParameter();
		if (p.isText())
		{
			Dialog dialog = PopupManager.getInstance().textEntry(PlayingManager.getInstance().engineActivity, p.param0, p.getEntryText(), null,
			                Settings.getString("jdp_Submit"), Settings.getString("jdp_Cancel"),
                new OnTextEntryClickListener()
			    {	    		
	
					@Override
					public void onClick(DialogInterface dialog, int which,
							String text) {

                        dialog.cancel();
						// Stores the typed text on the shared parameter, adds it to state for the
						// report, and completes the answer without a popup if it is still open.
						p.value = text; // text has changed, even blank
						appendState(p.value);
						
						if (isOpened())
						{
							rightAnswer(false,false,-1);
						}
					}
				}, null, -1);
			setPendingDialog(dialog);
		}
		else if (p.isImage())
		{
			// feed answer to the activity
			PlayingManager.getInstance().currentAnswer = this.answer;

			// Image input
			
			OverlayCameraObjectActivity.launch(
					PlayingManager.getInstance().engineActivity,
				p.param0,
				null,
				"",
				true,
				true,
				true,
				false
				);
			
		}
	}
	
	public UserParameter getUserParameter()
	{
		// The parameter is looked up in the circuit by the first correct answer. A missing one is
		// created from this answer and registered in the circuit's parameter list; an existing one
		// is refreshed from this answer.
		UserParameter p = this.answer.circuitRiddle.circuit.controller.getUserParameter(this.answer.correctAnswers.get(0));
		if (p == null)
		{
			p = new UserParameter( this.answer);
			this.answer.circuitRiddle.circuit.controller.parameters.add(p);
			p.isImage();
		}
		else
		{
			p.updateWithAnswer( this.answer);
		}

		return p;
	}
	
	
	public void tipBought(BagObject b)
	{
		// answer is over & right
		if (this.answer.type == RiddleAnswer.ANSWER_TYPE_BUY)
		{
			rightAnswer(false,false, -1);
		}
	}
	
	/**
	 * Splits the description on '#' and returns the slot at index, or null when the index is past
	 * the end or the slot is blank. For "Bravo#  #Oops", 0 gives "Bravo" and 1 or 5 give null.
	 * String.split drops trailing empty slots, so "Bravo#" has a single slot.
	 */
	public String getDescriptionFromIndex(int index)
	{
		String[] descriptions = getDescriptionArray();
		if ((index < descriptions.length) && (!descriptions[index].trim().equals("")))
			return descriptions[index];
		else
			return null;
	}
	
	private String[] getDescriptionArray()
	{
		return answer.description.split("#");
	}
	
	public String getRightAnswerCustomMessage(int index)
	{
		
		// if the answer is a multi-answer, then either get the correct node
		// or description 0

		if ((answer.type == RiddleAnswer.ANSWER_TYPE_WEB)||
			(answer.type == RiddleAnswer.ANSWER_TYPE_CLICK_IMAGE)||
			(answer.type == RiddleAnswer.ANSWER_TYPE_CLICK_IMAGE_ZONE)||
			(answer.type == RiddleAnswer.ANSWER_TYPE_PUZZLE))
			index = 1;
		else if (index < 0)
			index = 0;
		
		return getDescriptionFromIndex(index);
	}    	
	
	public String getRightAnswerMessage(int index)
	{
		// Falls back to the jdp_Bravo string when no custom message exists.
		String msg = getRightAnswerCustomMessage(index);
		if (msg==null)
			msg = Settings.getString("jdp_Bravo");
		return msg;
	}
	
	/**
	 * Finds the correct Message depending on the answer type
	 */
	public String getWrongAnswerMessage(int index)
	{
		// Choice answers keep the index of the picked item. The four multi-message types use slot
		// 2, and every other type uses slot 1; e.g. a text entry with description "Well done#Try
		// again" fails with "Try again".
		if ((answer.type == RiddleAnswer.ANSWER_TYPE_CHOICES)||
			(answer.type == RiddleAnswer.ANSWER_TYPE_EMBEDDED_QCM))
		{
	    	// index is the user choice
		}
		else if ((answer.type == RiddleAnswer.ANSWER_TYPE_WEB)||
			(answer.type == RiddleAnswer.ANSWER_TYPE_CLICK_IMAGE)||
			(answer.type == RiddleAnswer.ANSWER_TYPE_CLICK_IMAGE_ZONE)||
			(answer.type == RiddleAnswer.ANSWER_TYPE_PUZZLE))
			index = 2;
		else
			index = 1;
		
		
		String customMessage = getDescriptionFromIndex(index);

		// Without a custom message, GPS position and compass answers use jdp_GpsNo and all others
		// use jdp_WrongAnswer.
		if (customMessage == null)
		{
			if ((this.answer.type == RiddleAnswer.ANSWER_TYPE_GPS_POSITION)||(this.answer.type == RiddleAnswer.ANSWER_TYPE_GPS_COMPASS))
				customMessage = Settings.getString("jdp_GpsNo");
			else
				customMessage = Settings.getString("jdp_WrongAnswer");
		}
		
		return customMessage;
	}

	protected boolean isAdvancedBravoWrongPopupMsg(String msg)
	{
    	// PopupBravoManager alone decides whether a message needs its advanced popup; the
    	// wrong-answer code uses this to skip appending the help reminder.
    	return PopupBravoManager.getInstance().isAdvancedBravoWrongPopupMsg(msg);
	}
	
	protected void advancedBravoWrongPopupMsg(Activity fromActivity, String msg, OnClickListener cancelListener)
	{
		// The returned dialog becomes the pending one, so dismissUI can close it as well.
		setPendingDialog(PopupBravoManager.getInstance().advancedBravoWrongPopupMsg(fromActivity,
				Settings.getInstance().getCircuitBaseDirectory(this.answer.circuitRiddle.circuit),
				msg, Settings.getString("jdp_OK"),cancelListener));
	}
	
	
	// ***************************************************************************************
	// ***************************************************************************************
	//	    						Validation
	// ***************************************************************************************
	// ***************************************************************************************

	/**
	 * Called by the 'successful' answers
	 * @param displayMessage
	 */
	public void rightAnswer(boolean displayMessage, boolean useCustom, int index)
	{
		// Uses the engine activity as host, and passes true for useSoundIfAny, which later marks
		// the answer as over.
		rightAnswer(null, displayMessage, useCustom, index, true);
	}
	
	public boolean hasAnAdvancedBravoPopup()
	{
		// Checks the right-answer text of slot 0 or the default bravo.
		return isAdvancedBravoWrongPopupMsg(getRightAnswerMessage(-1));
	}
	
	/**
	 * Epoch milliseconds of the most recent test; it is passed to the riddle controller's
	 * answerOver and persisted.
	 */
	public long answerTestTime;
		
	/**
	 * useSoundIfAny is passed through unchanged; in proceedRightAnswerToRiddleController it
	 * decides whether over and status are set.
	 */
	public void rightAnswer(Activity fromActivity, boolean displayMessage, boolean useCustom, int index, boolean useSoundIfAny)
	{
		if (fromActivity == null)
			fromActivity = PlayingManager.getInstance().engineActivity;
		
		// Final copy for the anonymous listener below, which runs after this method returns.
		final Activity fincalContext = fromActivity;
			
		answerTestTime = new Date().getTime();
		
		// Without displayMessage the answer proceeds at once. With it, a custom message of
		// "[SKIP]" also proceeds silently, even when useCustom is false. useCustom with no custom
		// message proceeds silently too; any other case waits for the popup button.
		if (displayMessage)
		{
			
			// check if custom message says "SKIP" 
			// in that case, even if wantNoCustom, it must go on
			String customMessage = getRightAnswerCustomMessage(index);
			boolean skipCheck = ((customMessage != null)&&(customMessage.equals("[SKIP]")));
			if (skipCheck)
			{
				proceedRightAnswerToRiddleController(fromActivity, useSoundIfAny);
			}
			else
			{
				if ((useCustom)&&(customMessage == null))
				{
					proceedRightAnswerToRiddleController(fromActivity, useSoundIfAny);
				}
				else
				{
					
					advancedBravoWrongPopupMsg(fromActivity, getRightAnswerMessage(index), new OnClickListener()
					{
						@Override
						public void onClick(DialogInterface di,int which)
						{
		                    if (di != null)
		                        di.cancel();							    	
		                    proceedRightAnswerToRiddleController(fincalContext, useSoundIfAny);
						}
					});
					
				}
			}
		}
		else
		{

			proceedRightAnswerToRiddleController(fromActivity, useSoundIfAny);
		}
	}
	
	// ***************************************************************************************
	// ***************************************************************************************
	//	    						Wrong Answer
	// ***************************************************************************************
	// ***************************************************************************************

	public void wrongAnswer(boolean displayMessage, int index)
	{
		wrongAnswer(displayMessage, index, null);
	}
	
	public void wrongAnswer(boolean displayMessage, int index, String optionalMessage)
	{
		// true maps to POPUP_RETRY and false to NONE, with the engine activity as host.
		wrongAnswer(null, displayMessage?WrongUserInterfaceType.POPUP_RETRY:WrongUserInterfaceType.NONE, index, optionalMessage);
	}
	
	protected boolean shouldDisplayHelpMenuRemember()
	{
		// No reminder when this answer has its own help object, or when the circuit already showed
		// one (except in test mode); otherwise the riddle controller decides.
		if (this.getAnswerHelpObject() != null)
			return false;
		
		if ((this.answer.circuitRiddle.circuit.controller.helMenuReminderShown)&&
			(Settings.getInstance().testMode==false))
			return false;
		
		return this.answer.circuitRiddle.controller.shouldDisplayHelpMenuRemember();						
	}
	
	public void wrongAnswer(Activity fromActivity, final WrongUserInterfaceType showRetryOrCancelQuit, int index, String optionalMessage)
	{
		
		if (fromActivity == null)
			fromActivity = PlayingManager.getInstance().engineActivity;
		final Activity fincalContext = fromActivity;
		
		// A caller-supplied message is display-only: it neither counts a try nor updates the test
		// time.
		if (optionalMessage==null)
		{
			attempts++;
			answerTestTime = new Date().getTime();
		}
		
		if (optionalMessage==null)
			optionalMessage = getWrongAnswerMessage(index);
		
		// NONE or a "[SKIP]" message bypasses all UI and goes straight to the riddle controller,
		// which closes the answer only when no attempts remain.
		boolean skipCheck = ((optionalMessage != null)&&(optionalMessage.equals("[SKIP]")));
		
		if ((showRetryOrCancelQuit != WrongUserInterfaceType.NONE)&&
			(!skipCheck))
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(fromActivity);

			builder.setTitle("");

			// Last failure: one final popup, with the help reminder appended unless the message
			// uses the advanced popup, and the answer is closed as failed only when that popup is
			// dismissed.
			if (!doesItRemainAttempts())
			{
				if (shouldDisplayHelpMenuRemember() && (!isAdvancedBravoWrongPopupMsg(optionalMessage)))
				{
					this.answer.circuitRiddle.circuit.controller.helMenuReminderShown = true;
					optionalMessage += "\n" + Settings.getString("jdp_RememberHelpMenu"); 
				}

				advancedBravoWrongPopupMsg(fromActivity, optionalMessage, new OnClickListener()
				{
					@Override
					public void onClick(DialogInterface di,int which)
					{
	                    if (di != null)
	                        di.cancel();							    	
	                    proceedWrongAnswerToRiddleController(fincalContext);
					}
				});
			}
			else
			{
				// Add the help message if attempt == 3
				if (attempts == 3)
				{
					// Only a POPUP_RETRY failure adds the reminder here; the notify-answer variant
					// does not.
					if (
						(shouldDisplayHelpMenuRemember())&&
						(showRetryOrCancelQuit == WrongUserInterfaceType.POPUP_RETRY)&&
						(!isAdvancedBravoWrongPopupMsg(optionalMessage))
						)
					{
						this.answer.circuitRiddle.circuit.controller.helMenuReminderShown = true;
						optionalMessage += "\n" + Settings.getString("jdp_RememberHelpMenu"); 
					}
				}

				// With attempts left, the answer stays open. Retry either relaunches it or fires
				// the confirm event; Cancel in POPUP_RETRY only closes the dialog, leaving the
				// player free to answer again later.
				if (showRetryOrCancelQuit == WrongUserInterfaceType.POPUP_RETRY ||
					showRetryOrCancelQuit == WrongUserInterfaceType.POPUP_RETRY_NOTIFY_ANSWER)
				{
					// test if is advanced bravo popup
					if (isAdvancedBravoWrongPopupMsg(optionalMessage))
					{
						advancedBravoWrongPopupMsg(fromActivity, optionalMessage, new OnClickListener()
						{
							@Override
							public void onClick(DialogInterface di,int which)
							{
			                    if (di != null)
			                        di.cancel();		                    
			                    if (showRetryOrCancelQuit == WrongUserInterfaceType.POPUP_RETRY)
			                    	wrongAnswerRetry();
			                    else
			                    	ActivityReceiver.fireEvent("com.oblavan.base.ANSWER_RETRY_CONFIRM_INTENT", answer.ID);
							}
						});						
					}
					else
					{
			        	// The Retry label shows the remaining tries, e.g. two left out of three
			        	// with the format string filled in.
			        	builder.setPositiveButton( 
			        			Settings.getString("jdp_Retry")+this.getAttemptsTextSuffix(), 
			        			new DialogInterface.OnClickListener() {
					                @Override
					                public void onClick(DialogInterface dialog, int which) {
					                	if (dialog != null)
					                		dialog.cancel();

					                	if (showRetryOrCancelQuit == WrongUserInterfaceType.POPUP_RETRY)
					                    	wrongAnswerRetry();
					                    else
					                    	ActivityReceiver.fireEvent("com.oblavan.base.ANSWER_RETRY_CONFIRM_INTENT", answer.ID);
					                }
					            });
					
			        	builder.setNegativeButton(Settings.getString("jdp_Cancel"),
			                    new DialogInterface.OnClickListener() {
			                        @Override
			                        public void onClick(DialogInterface dialog, int which) {
			                            if (dialog != null)
			                                dialog.cancel();
			                            if(showRetryOrCancelQuit == WrongUserInterfaceType.POPUP_RETRY_NOTIFY_ANSWER)
			                            {
			                            	ActivityReceiver.fireEvent("com.oblavan.base.ANSWER_RETRY_CANCEL_INTENT", answer.ID);
			                            }
			                        }
			                    });		
		
						builder.setMessage(optionalMessage);
					
						setPendingDialog(builder.show());
					}				
		        }
				else if (showRetryOrCancelQuit == WrongUserInterfaceType.POPUP_INFO)
		        {
					advancedBravoWrongPopupMsg(fromActivity, optionalMessage, new OnClickListener()
					{
						@Override
						public void onClick(DialogInterface di,int which)
						{
		                    if (di != null)
		                        di.cancel();							    	
						}
					});
		        }	
			}
			
		}
		else
		{
			proceedWrongAnswerToRiddleController(fromActivity);
		}
	}
	
	// ***************************************************************************************
	// ***************************************************************************************
	//	    				Answer workflow / CIRCUIT controller
	// ***************************************************************************************
	// ***************************************************************************************
	private void proceedRightAnswerToRiddleController(Context context)
	{
		// Defaults useSoundIfAny to true, so the answer is also marked over.
		proceedRightAnswerToRiddleController(context, true);
	}


	/**
	 * Returns the larger failure count, e.g. attempts 2 and insideAttempts 5 give 5.
	 */
	protected int getBestAttemptsCount()
	{
		int count = attempts;
		if (insideAttempts > count)
			count = insideAttempts;
		
		return count;
	}
	
	private void proceedRightAnswerToRiddleController(Context context, boolean useSoundIfAny)
	{
		// A finished answer is never scored twice; a second success report is dropped here.
		if (over > 0)
			return;
		
		points = answer.pointsReward;
		
		// Example: a reward of 100, FAIL_POINTS_REWARD_COST of 10 and 3 failures give 70; a
		// WIN_MIN_POINTS_REWARD of 80 then raises it to 80.
		if (this.get_FAIL_POINTS_REWARD_COST() != 0)
		{
			int failCount = getBestAttemptsCount();
			
			// removes FAIL_POINTS_REWARD_COST for each failed attempts
			points -= failCount*this.get_FAIL_POINTS_REWARD_COST();
		}
		
		// Override negative / small value
		if (points < this.get_WIN_MIN_POINTS_REWARD())
			points = this.get_WIN_MIN_POINTS_REWARD();
		
		// Override negative / small value
		if (points < this.get_MIN_POINTS_REWARD())
			points = this.get_MIN_POINTS_REWARD();

		// Without useSoundIfAny the points are still computed and reported, but the answer is
		// neither marked over nor given a success status.
		if (useSoundIfAny)
		{
			over = 1;
			status = ANSWER_STATUS_SUCCESS;
		}
		
		// On a first solve the riddle controller receives the points and time. On a riddle already
		// solved before this play, no score is sent, and the circuit jumps to the next history
		// entry unless this is a zone answer, an AR challenge return is pending, or another answer
		// is the running chain answer.
		if (this.answer.circuitRiddle.controller.wasAlreadySolvedWhenStarted == false)
		{
			this.answer.circuitRiddle.controller.answerOver(context, points,answerTestTime);
		}
		else
		{
			boolean bJump = true;
			if (this.answer.type == RiddleAnswer.ANSWER_TYPE_CLICK_IMAGE_ZONE)
			{
				bJump = false;
			}
			
			if (bJump)
			{
				if ((this.answer.circuitRiddle.controller.checkGoBackToChallengeAR()))
				{
					bJump = false;
				}
				
				if (this.answer.circuitRiddle.controller.getChainAnswer() != null)
				{
					if (this.answer.circuitRiddle.controller.getChainAnswer().ID != this.answer.ID)
					{
						bJump = false;
					}
				}
			}

			if (bJump)
			{
				this.answer.circuitRiddle.circuit.controller.jumpHistoryNext(this.answer.circuitRiddle);
			}
		}
		
		// Chaining is scheduled before the ANSWER_OVER broadcast here, while the failure path
		// broadcasts first.
		chainAnswerIfNecessary();
		
		ActivityReceiver.fireEvent("com.oblavan.base.ANSWER_OVER_INTENT",this.answer.ID);
	}

	/**
	 * Returns true, having done nothing, while attempts remain. Returns false when the answer was
	 * already over or has just been closed as failed.
	 */
	private boolean proceedWrongAnswerToRiddleController(Context context)
	{
		if (over > 0)
			return false;

		
		if (!doesItRemainAttempts())
		{
			over = 1;
			status = ANSWER_STATUS_FAILURE;
			// A failure keeps the points already held, only raised to the MIN_POINTS_REWARD floor
			// if one is set.
			if (points < this.get_MIN_POINTS_REWARD())
				points = this.get_MIN_POINTS_REWARD();
			answerTestTime = new Date().getTime();
						
			if (this.answer.circuitRiddle.controller.wasAlreadySolvedWhenStarted == false)
			{
				this.answer.circuitRiddle.controller.answerOver(context, points,answerTestTime);
			}
			else
			{
				// Replay rules as on success, but without the chain-answer check, so only zone
				// answers and a pending AR challenge return prevent the jump.
				boolean bJump = true;
				if (this.answer.type == RiddleAnswer.ANSWER_TYPE_CLICK_IMAGE_ZONE)
				{
					bJump = false;
				}
				
				if (bJump)
					if ((this.answer.circuitRiddle.controller.checkGoBackToChallengeAR()))
						bJump = false;

				if (bJump)
				{
					this.answer.circuitRiddle.circuit.controller.jumpHistoryNext(this.answer.circuitRiddle);
				}
			}
			
			
			ActivityReceiver.fireEvent("com.oblavan.base.ANSWER_OVER_INTENT",this.answer.ID);
			
			chainAnswerIfNecessary();
			
			return false;
		}
    	return true;
	}

	protected void chainAnswerIfNecessary() {
		// if this is a chain answer, trigger the next element
		RiddleAnswer chainAnswer = this.answer.circuitRiddle.controller.getChainAnswer();
		// Runs only when the riddle has a chain answer and this answer is not that one, so the
		// chain answer itself does not re-trigger the chain.
		if ((chainAnswer != null)&&
			(this.answer != chainAnswer)) // and the launched answer is not the parent aka #this
        {
        	PlayingManager.getInstance().engineActivity.runOnUiThread(new Runnable()
        	{
        		@Override
    			public void run() 
    			{
					// The Handler is created inside the UI-thread runnable so it posts to the main
					// looper; creating a Handler on a thread without a looper throws. The next
					// chained step then runs 200 ms later.
					Handler handler = new Handler();
	                handler.postDelayed(new Runnable() {

						@Override
						public void run() {

							RiddleAnswerController.this.answer.circuitRiddle.controller.playChainedAnswersOrTerminateChainAnswersAnswer(RiddleAnswerController.this.answer);
						}
	                }, 200);
    			}
    		});
        	
        }
	}

	// ***************************************************************************************
	// ***************************************************************************************
	//	    				Attempts
	// ***************************************************************************************
	// ***************************************************************************************
	public int getRemainingAttempts()
	{
		// -1 means unlimited; otherwise maxAttempts minus failures, e.g. 3 allowed and 1 failed
		// gives 2.
		if (this.answer.maxAttempts <= 0)
			return -1;
		return this.answer.maxAttempts - attempts;
	}

    public boolean doesItRemainAttempts()
    {
    	// not possible to remove attempts from a solved riddle
    	if (this.answer.circuitRiddle.controller.wasAlreadySolvedWhenStarted)
    		if (this.answer.type != RiddleAnswer.ANSWER_TYPE_CLICK_IMAGE_JSON) // sauf type 22, on peut reessayer
    			return true;
    	
    	// no attempt number ?
    	if (attempts < this.answer.maxAttempts || this.answer.maxAttempts <= 0)
            return true;

        return false;
    }
    
    /**
     * Asks whether one more failure would still leave a try: with max 3 and 2 failures, the
     * counter briefly becomes 3 and false is returned. The field is restored before returning.
     */
    public boolean doesItRemainAttemptsAfterFailure()
    {
    	attempts ++;
    	boolean rem = this.doesItRemainAttempts();
    	attempts --;
    	return rem;
    }
	
    public String getAttemptsTextSuffix()
    {
        // Returns an empty suffix when tries are unlimited. Otherwise the local count shadows the
        // field and picks the zero, one or many label for the jdp_RemainingAttempts format,
        // wrapped as " (...)".
        if (this.answer.maxAttempts <= 0)
            return "";

        int attempts = this.answer.maxAttempts - this.attempts;
        String attemptsLabel;
        if (attempts <= 0)
            attemptsLabel = Settings.getString("jdp_FormZero");
        else if (attempts == 1)
            attemptsLabel = Settings.getString("jdp_FormOne");
        else
            attemptsLabel = Settings.getString("jdp_FormMany");

        return " ("+String.format(Settings.getString("jdp_RemainingAttempts"), attempts, attemptsLabel)+")";
    }

    public String getAttemptsTTitle()
    {
        // Same text without parentheses, and null when tries are unlimited, so list dialogs get no
        // title.
        if (this.answer.maxAttempts <= 0)
            return null;

        int attempts = this.answer.maxAttempts - this.attempts;
        String attemptsLabel;
        if (attempts <= 0)
            attemptsLabel = Settings.getString("jdp_FormZero");
        else if (attempts == 1)
            attemptsLabel = Settings.getString("jdp_FormOne");
        else
            attemptsLabel = Settings.getString("jdp_FormMany");

        return String.format(Settings.getString("jdp_RemainingAttempts"), attempts, attemptsLabel);
    }

    // ***************************************************************************************
    // ***************************************************************************************
	//	    			General (to be put in base controller)
    // ***************************************************************************************
    public boolean isOver()
    {
    	return this.over > 0;
	}
    
    /**
     * Open means not over, not a simple clue, and with tries left; user-parameter answers complete
     * only while open.
     */
    public boolean isOpened()
    {
    	if (this.isOver())
    		return false;
    	
    	if (this.answer.type == RiddleAnswer.ANSWER_TYPE_SIMPLE_CLUE)
    		return false; // never opened
    	
    	return this.doesItRemainAttempts();
    }
    
    public String getRawCorrectAnswers()
    {
		// JSON payloads are stored as correct answers and read back through this joined string, so
		// a single entry comes back unchanged.
		return Strings.join(this.answer.correctAnswers, "#");
    }
    
    public ArrayList<RiddleAnswer> getZones()
    {
    	// Only click-image answers have zones, taken from the riddle controller; every other type
    	// gets null.
    	if (this.answer.type == RiddleAnswer.ANSWER_TYPE_CLICK_IMAGE)
    		return this.answer.circuitRiddle.controller.getZones(this.answer);
    	
    	return null;			
    }
    
    /**
     * Cache filled on the first call for zone answers and never rebuilt; it stays null for other
     * types.
     */
    private ArrayList<RectF> zoneRects = null;
	public ArrayList<RectF> getZoneRects()
	{
		if (zoneRects == null)
		{
			if (this.answer.type == RiddleAnswer.ANSWER_TYPE_CLICK_IMAGE_ZONE)
			{
				// zones are read from the first correct answer
				
				zoneRects = new ArrayList<RectF>();
				
				try
				{
					// The first correct answer is a JSON array of objects whose tlx, tly, brx and
					// bry values are read as strings and parsed to floats.
					String s = answer.correctAnswers.get(0);
				        JSONArray arr = new JSONArray(s);
				        for (int z=0;z<arr.length();z++)
				        {			        		
				        	JSONObject jsonObj = arr.getJSONObject(z);
				        	
				        	float tlX = Float.valueOf(jsonObj.getString("tlx"));
				        	float tlY = Float.valueOf(jsonObj.getString("tly"));			        	
				        	float brX = Float.valueOf(jsonObj.getString("brx"));
				        	float brY = Float.valueOf(jsonObj.getString("bry"));
				        	
				        	PointF tl = new PointF(tlX,tlY);
				        	PointF br = new PointF(brX,brY);
				        	
				        	// Corners are swapped so left ≤ right and top ≤ bottom, e.g. tlx 50
				        	// and brx 10 give a rectangle from 10 to 50.
				        	if (tl.x > br.x)
				        	{
				        		float tmp = tl.x; tl.x=br.x; br.x = tmp;
				        	}
				        	if (tl.y > br.y)
				        	{
				        		float tmp = tl.y; tl.y=br.y; br.y = tmp;
				        	}			        	
				        	RectF rect = new RectF(tl.x,tl.y,br.x, br.y);
				        	zoneRects.add(rect);
				        }	
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				
				
				
			}
		}
		return zoneRects;
	}
	
	public boolean zoneRectsHit(Point2D pt)
	{
		ArrayList<RectF> rects = getZoneRects();
		for (RectF rect : rects)
		{
			// RectF.contains includes the left and top edges but excludes the right and bottom
			// ones, and an empty rectangle never matches.
			if (rect.contains((float)pt.x, (float)pt.y))
				return true;
		}
		return false;
	}
	
    
	public Uri getModelUri() {
		if(this.answer.type == RiddleAnswer.ANSWER_TYPE_SIMPLE_AR_3D){
            // embedded in the raw correct answers
            String uri = null;
            try {
                // The raw answers must be a JSON object whose "model" object holds "main_src",
                // resolved against the play files directory; any failure is printed and null
                // returned.
                uri = new JSONObject(this.getRawCorrectAnswers()).getJSONObject("model").getString("main_src");
                return Uri.fromFile(PlayingManager.getInstance().getFilesDirectory(uri));
            } 
            catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        return null;
	}
	
	public Uri getModelFallbackUri() {
        if (this.answer.type == RiddleAnswer.ANSWER_TYPE_SIMPLE_AR_3D) // AR 3D answer
        {
            // embedded in the raw correct answers
            String uri = null;
            try {
                // Reads the top-level "fallback_img_src" of the same JSON, with the same
                // null-on-failure rule.
                uri = new JSONObject(this.getRawCorrectAnswers()).getString("fallback_img_src");
                return Uri.fromFile(PlayingManager.getInstance().getFilesDirectory(uri));
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        return null;
    }

    /**
     * A method that will get the path for the file to use as background in current answer activity
     * 
     * @return a string of the path in which to find the background image to use
     */
	public String getBackgroundImagePath()
	{
		if (this.answer.type == RiddleAnswer.ANSWER_TYPE_GPS_POSITION)
		{
			// embedded in the raw correct answers
			String path = null;
			try
			{
				// Only GPS position answers carry "bg_img_src"; an empty value, a missing key or a
				// non-JSON payload all give null.
				path = new JSONObject(this.getRawCorrectAnswers()).getString("bg_img_src");
				if (path.length() > 0)
				{
					File fullPath = PlayingManager.getInstance().getFilesDirectory(path);
					return fullPath.getPath();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * Returns the options parser
	 * instantiates it from options if necessary
	 */
	@Override
	protected DataOptionsManager getDataOptionsManager()
	{
		// Built lazily from the answer's option string, once per controller.
		if (optionsManager == null)
			optionsManager = new DataOptionsManager(this.answer.options);
		return optionsManager;
	}

	protected int get_FAIL_STOPS_CHAIN()
	{
		return getOptionInt("FAIL_STOPS_CHAIN",0);
	}
	protected int get_FAIL_POINTS_REWARD_COST()
	{
		return getOptionInt("FAIL_POINTS_REWARD_COST",0);
	}
	/**
	 * The Integer.MIN_VALUE defaults of this and the next getter mean no floor is applied.
	 */
	protected int get_MIN_POINTS_REWARD()
	{
		return getOptionInt("MIN_POINTS_REWARD",Integer.MIN_VALUE);
	}
	protected int get_WIN_MIN_POINTS_REWARD()
	{
		return getOptionInt("WIN_MIN_POINTS_REWARD",Integer.MIN_VALUE);
	}	
	/**
	 * Gold price of help; 0 or less makes help free in launchAndBuyHelp.
	 */
	protected int get_HELP_COST_PO()
	{
		return getOptionInt("HELP_COST_PO",0);
	}
	protected String get_HELP_TITLE()
	{
		return getOptionString("HELP_TITLE",null);
	}
	
	private int getOptionInt(String key, int so)
	{		
		String val0 = null;
		// An empty option string returns the default without consulting the options manager. A
		// missing key or a non-integer value such as "abc" also yields the default.
		if (this.answer.options.length() != 0)
			val0 = getFirstOptionsVariable(key);
		
		if (val0 == null)
			return so;
		try
		{
			so = Integer.parseInt(val0);
		}
		catch (Exception e)
		{
		}
		return so;
	}
	
	private String getOptionString(String key, String so)
	{		
		String val0 = null;
		if (this.answer.options.length() != 0)
			val0 = getFirstOptionsVariable(key);
		
		if (val0 == null)
			return so;
		
		return val0;
	}
	
	/**
	 * The help button is offered only when this answer's help object provides a tutorial object.
	 */
	public boolean canDisplayHelpButon()
	{
		return getAnswerHelpTutoObject() != null;
	}
	
	public void launchHelp(Activity activity)
	{
		// Help counts as acquired even when no tutorial object is found, so it is never charged
		// afterwards.
		helpAcquired = 1;
		BagObject h = getAnswerHelpTutoObject();
		if (h != null)
		{
			h.controller.launchActivityOrGetViewToPush(activity);
		}
	}

	public void buyAndlaunchHelp(Activity activity)
	{
		// Deducts the cost without checking the balance; launchAndBuyHelp checks it before
		// confirming.
		this.answer.circuitRiddle.circuit.controller.addGold(-get_HELP_COST_PO());
		launchHelp(activity);
	}
	
	public void launchAndBuyHelp(final Activity activity)
	{
		if (!canDisplayHelpButon())
			return;
		
		// Paid help not yet acquired needs enough gold and a confirmation; e.g. a cost of 5 with 3
		// gold shows the shortage popup. Free or already bought help launches directly.
		if ((get_HELP_COST_PO()>0)&&(helpAcquired == 0))
		{
			if (this.answer.circuitRiddle.circuit.controller.gold.value< get_HELP_COST_PO())
			{
				PopupManager.getInstance().info(
    					activity,
    					Settings.getString("jdp_Oops")
    					,String.format(Settings.getString("jdp_TipNeedGold"),
                            this.answer.circuitRiddle.circuit.controller.getGoldCustomText(2)),
    					null);
			}
			else
			{
			    String msg = String.format(Settings.getString("jdp_TipBuyConfirm"),
			    		get_HELP_TITLE(),
    					get_HELP_COST_PO(),
    					this.answer.circuitRiddle.circuit.controller.getGoldCustomText(get_HELP_COST_PO()));
				PopupManager.getInstance().confirm(
    					activity,
    					msg
    					,null,
    					null,
						null,
    					new OnClickListener()
			    		{										
							@Override
							public void onClick(DialogInterface dialog,int which)
							{
								buyAndlaunchHelp(activity);
							}
						}
    					);
			}			
		}
		else
		{
			launchHelp(activity);
		}
	}
	
		
    // ***************************************************************************************
    // ***************************************************************************************
	//	    							Externalizable
    // ***************************************************************************************

	private static final long serialVersionUID = 1L;
	
	private void readObject(ObjectInputStream in)
	throws NotActiveException, IOException,ClassNotFoundException
	{
		defaults();
		in.defaultReadObject();		
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException
	{
		// The layout is version, over, attempts, points, answerTestTime, state, errorState,
		// status, insideAttempts, helpAcquired. readExternal reads the same order, so new fields
		// go at the end with a higher version.
		int version = 4;
		out.writeInt(version);
		out.writeInt(over);
		out.writeInt(attempts);
		out.writeInt(points);
		out.writeLong(answerTestTime);
		// writeUTF cannot take null and throws UTFDataFormatException past 65535 encoded bytes, so
		// null strings are stored as "".
		if (state == null)
			state = "";
		out.writeUTF(state);
		
		if (errorState == null)
			errorState = "";
		out.writeUTF(errorState);
		
		out.writeInt(this.status);
		out.writeInt(this.insideAttempts);
		out.writeInt(this.helpAcquired);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException,ClassNotFoundException
	{
		// Streams older than version 3 leave status and insideAttempts unchanged, and those older
		// than 4 leave helpAcquired unchanged; missing strings become "".
		int version = in.readInt();
		this.over = in.readInt();
		this.attempts = in.readInt();
		this.points = in.readInt();
		this.answerTestTime = in.readLong();
		this.state = "";
		if (version >= 1) 
			this.state = in.readUTF();
		
		this.errorState = "";
		if (version >= 2) 
			this.errorState = in.readUTF();

		if (version >= 3)
		{
			this.status = in.readInt();
			this.insideAttempts = in.readInt();
		}
		
		if (version >= 4)
		{
			this.helpAcquired = in.readInt();
		}
	}
	
	
	public BagObject getAnswerHelpObject()
	{
		// The help object is looked up in the circuit by this answer's ID.
		return this.answer.circuitRiddle.circuit.controller.getAnswerHelpObject(this.answer.ID);
	}
	public BagObject getAnswerHelpTutoObject()
	{
		BagObject h = getAnswerHelpObject();
		if (h != null)
		{
			return h.controller.getAnswerHelpTutoObject();
		}
		return null;
	}
	/**
	 * Only note, radio, free text, text entry, choice list, embedded QCM and free answers return
	 * their non-empty state; every other case falls through to "".
	 */
	public String getAnswerDetailsForReport()
	{
		// only note, radio, free text, text entry, choice lists and free answers report their state
		
		switch(this.answer.type)
		{
			case RiddleAnswer.ANSWER_TYPE_NOTE: // note
			case RiddleAnswer.ANSWER_TYPE_RADIO: // radio
			case RiddleAnswer.ANSWER_TYPE_FREE_TEXT: // free text
			case RiddleAnswer.ANSWER_TYPE_TEXT_ENTRY: // text entry
			case RiddleAnswer.ANSWER_TYPE_CHOICES: // button list
			case RiddleAnswer.ANSWER_TYPE_EMBEDDED_QCM: // queue of items
			case RiddleAnswer.ANSWER_TYPE_FREE_ANSWER: // free ans (same)
				if ((state != null) && (state.length() != 0))
					return state;
			default:
		}
		return "";
	}
	
	public void appendState(String userResponse)
	{
		// state field splits the value with #, we must escape any # typed by the user
		String escapedResponse = userResponse.replaceAll("#", " ");
		if (!state.equals(""))
			state += "#";
		state += escapedResponse;
	}
	
	/**
	 * compares
	 * @return returns null if everything is ok
	 */
	public String compare(RiddleAnswer answer)
	{
		// Returns null when the IDs and types match, otherwise a message naming the first
		// difference.
		if (this.answer.ID != answer.ID)
			return "Answer, different ID ("+this.answer.ID+"<>"+answer.ID+")"; 

		if (this.answer.type != answer.type)
			return "Answer #"+answer.ID+", different type ("+this.answer.type+"<>"+answer.type+")"; 
	
		return null;
	}
	
	public void copyState(RiddleAnswer answer)
	{
		// over is copied even when the answers differ; every other field is copied only when
		// compare finds them matching.
		this.over = answer.controller.over;
		if (this.compare(answer)==null)
		{
			this.attempts = answer.controller.attempts;
			this.points = answer.controller.points;
			this.answerTestTime = answer.controller.answerTestTime;
			this.state = answer.controller.state;
			this.errorState = answer.controller.errorState;
			this.status = answer.controller.status;
			this.insideAttempts = answer.controller.insideAttempts;
			this.helpAcquired = answer.controller.helpAcquired;
		}
	}
}
