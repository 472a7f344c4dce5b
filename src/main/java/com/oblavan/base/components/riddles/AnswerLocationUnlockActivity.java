/*
 * Runs a location-unlock riddle. It loads the current answer's opened goal zones and listens for
 * location updates. When a fix matches a zone, it plays that zone's looping audio, shows its text,
 * then records an unlock reward and reports a right answer. With no open goals it reports the
 * right answer after a one-second delay. A slide bar lets the player open a Skip/Close/Cancel menu
 * instead, while the back key and background taps do nothing. The fields over, indexFound and
 * quitDialog are shared by the location path, the slider and the dialogs so that no step runs
 * twice.
 */
package com.oblavan.base.components.riddles;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.oblavan.base.ActivityReceiver;
import com.oblavan.base.AppManager;
import com.oblavan.base.ApplicationNotifiable;
import com.oblavan.base.JDPActivity;
import com.oblavan.base.JDPLocationManager;
import com.oblavan.base.PlayingManager;
import com.oblavan.base.Settings;
import com.oblavan.base.data.BagObject;
import com.oblavan.base.data.RiddleAnswer;
import com.oblavan.base.gamelogic.LocationUnlockZone;
import com.oblavan.base.gamelogic.RiddleAnswerController;
import com.oblavan.utils.JDPEventLogger;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.util.ArrayList;

import org.acra.ErrorReporter;

public class AnswerLocationUnlockActivity extends JDPActivity implements ApplicationNotifiable, JDPLocationManager.JDPLocationRequestListener {
	TextView descLabel;
	ArrayList<LocationUnlockZone> goals;
	int indexFound;
	boolean over;
	protected ActivityReceiver receiver;
	SeekBar sb;
	protected Rect sbRect;
	TextView sbText;
	protected int minProgress = 0;
	protected boolean sbUnlockActive = false;
	MediaPlayer mp = null;
	protected AlertDialog quitDialog = null;
	protected ImageView bgView = null;

	/**
	 * The answer is stored in PlayingManager before the activity starts, because onCreate reads it
	 * from there rather than from the intent. When location is unavailable the player is only
	 * warned and nothing starts.
	 */
	public static void launch(RiddleAnswer currentAnswer) {

		if (AppManager.getInstance().isLocationAvailable() == false) {
			AppManager.getInstance().warnLocation(PlayingManager.getInstance().engineActivity);
			return;
		}

		Intent anIntent = new Intent();
		anIntent.setClass(PlayingManager.getInstance().engineActivity, AnswerLocationUnlockActivity.class);
		PlayingManager.getInstance().currentAnswer = currentAnswer;
		JDPEventLogger.getInstance().addEvent("Start AnswerLocationUnlock");
		PlayingManager.getInstance().engineActivity.startActivity(anIntent);
	}

	/**
	 * Opens the quit menu reached by sliding the bar. It does nothing while a menu is already up
	 * or once a zone has been found, so a late slide cannot interrupt the found-zone flow. Skip
	 * hands over to the riddle controller, Close finishes the activity, and Cancel only dismisses
	 * the menu.
	 */
	protected void unlocked() {
		if (quitDialog != null) {
			return;
		}
		if (indexFound >= 0) {
			return;
		}
		CharSequence items[] = new CharSequence[] {
				Settings.getString("jdp_Skip"),
				Settings.getString("jdp_Close"),
				Settings.getString("jdp_Cancel")
				};
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle("");
	    builder.setItems(items, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int item) {
	            
	        	dialog.cancel();
	        	// Cleared so that the next completed slide can open a new menu.
	        	quitDialog = null;

	        	if (item == 0) {
					PlayingManager.getInstance().currentAnswer.circuitRiddle.controller.skipDialog(AnswerLocationUnlockActivity.this);
	        	}
	        	else if (item == 1) {
					// close the riddle
					finish();
	        	}
	        	
	        }
	    });
	    quitDialog = builder.show();
	}
	
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		registerReceiver();
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(Settings.getLayoutId("jdp_locationunlock"));
        
        
		// keep screen on
        final View backView = this.findViewById(Settings.getResourceId("jdp_root"));
        backView.setKeepScreenOn(true);
        
        // Taps on the background go to onBackPressed, which is a no-op here, so they have no
        // effect.
        backView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View clickedView) {
				AnswerLocationUnlockActivity.this.onBackPressed();
			}
		});
		
		
        this.descLabel = (TextView)this.findViewById(Settings.getResourceId("jdp_bigmessage"));
        descLabel.setText(Settings.getString("jdp_NoSleep"));

        
        
        this.bgView = (ImageView)this.findViewById(Settings.getResourceId("jdp_locunlockimg"));


		// The first choice, when not empty, names an image file under the played circuit's files
		// directory; when it is shown, it replaces the no-sleep message.
		boolean hasImage = false;
		
		if (PlayingManager.getInstance().currentAnswer.choices.size() > 0) {
			
			if (PlayingManager.getInstance().currentAnswer.choices.get(0).equals("") == false) {

				Drawable dr = Drawable.createFromPath(
						PlayingManager.getInstance().getFilesDirectory(
								PlayingManager.getInstance().currentAnswer.choices.get(0)).getPath());

				bgView.setImageDrawable(dr);

				hasImage = true;
			}
		}
		
		if (hasImage == true) {
	        descLabel.setVisibility(View.INVISIBLE);
		}
		
		// indexFound stays -1 until a zone matches, and proceedFoundZone uses that to decide
		// whether to add a reward.
		this.goals = PlayingManager.getInstance().currentAnswer.controller.getOpenedGoalLocations();
		this.indexFound = -1;
		if (this.goals.size() > 0) {
			this.over = false;
	        // Updates arrive through locationReceived. over is false only on this branch, so
	        // makeUseOfNewLocation ignores fixes when there are no goals.
	        JDPLocationManager.getInstance().startListening(this.permissionsManager, this, -1, -1, 2);
		}
		else {
			// With no goals there is nothing to find. After one second proceedFoundZone runs with
			// indexFound still -1, so it reports the right answer without adding an unlock reward.
			this.over = true;
			final AnswerLocationUnlockActivity finalActivity = this;

	        // attendre que l'activite soit visible
			android.view.View v = this.findViewById(android.R.id.content).getRootView();
			v.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					finalActivity.proceedFoundZone();
				}
			}, 1000);
		}
		
		// swallow all touches on the grabber
		View touchGrabber = this.findViewById(Settings.getResourceId("jdp_touchgrabber"));
		touchGrabber.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		
		
        this.sb = (SeekBar)this.findViewById(Settings.getResourceId("jdp_seek"));
		// Kept hidden until layout, since the resting position depends on the root width.
		sb.setVisibility(View.INVISIBLE);
		
		// calculer le minimum en fonction de la taille
		sb.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout() {
				
				// Integer resting progress scaled to the root width, e.g. 3000 / 1080 px = 2.77 ->
				// 2, or 3000 / 600 px = 5. This runs on every layout pass, and each pass puts the
				// thumb back at that position.
				minProgress = (int)(3000.0F / backView.getWidth());
				sb.setProgress(minProgress);
				sb.setVisibility(View.VISIBLE);
			}
		});

		this.sbText = (TextView)findViewById(Settings.getResourceId("jdp_slidetext"));
		this.sbText.setText(Settings.getString("jdp_Close"));
		
		Log.d("UNLOCK", "Settings.getResourceId(\"jdp_seek\")=" + Settings.getResourceId("jdp_seek"));
		Log.d("UNLOCK", "sb=" + sb);
		
		// cancel the slide when the finger leaves the seek bar
		this.sb.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// Bar bounds in parent coordinates, captured at touch-down.
					sbRect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
				}
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					// Event coordinates are relative to the bar, so adding its left and top moves
					// them into the same parent coordinates as sbRect. A finger drifting off the
					// bar cancels the slide.
					if (sbRect.contains(v.getLeft() + (int)event.getX(), v.getTop() + (int)event.getY()) == false) {
						Log.d("UNLOCK", "Touch OUT OUT OUT");
						cancelUnlock();
					}
				}

				// Returning false lets the SeekBar still handle the event itself.
				return false;
			}
		});
		
		this.sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Releasing the thumb anywhere short of the end springs it back to the resting
				// position.
				seekBar.setProgress(minProgress);
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// Marks a real drag; only a drag started this way can open the menu.
				sbUnlockActive = true;
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

				// Progress past 90 counts as a completed slide. cancelUnlock resets the thumb and
				// disables the bar for 250 ms, which ends the drag. Clearing sbUnlockActive means
				// one drag opens the menu at most once.
				if ((progress) > 90) {
					// unlock
					cancelUnlock();
					
					if (sbUnlockActive) {
						unlocked();
						sbUnlockActive = false;
					}
				}
			}
		});
    }

	
	
	// Define a listener that responds to location updates
	public void locationReceived(Location location) {
		
        // Null fixes are dropped; valid ones are matched against the goal zones.
        if (location == null) {
        	return;
        }
        
        makeUseOfNewLocation(location);
	}
	
	
	/**
	 * Location access was refused, so the activity closes without reporting an answer.
	 */
	public void locationDenied() {

		// cannot access
		finish();
	}
	
	
	/**
	 * Snaps the thumb back and briefly disables the bar. Re-enabling it only after 250 ms keeps
	 * the ongoing gesture from carrying on the slide.
	 */
	protected void cancelUnlock() {
		sb.setProgress(minProgress);
		sb.setClickable(false);
		sb.setFocusable(false);
		sb.setEnabled(false);
		sb.postDelayed(new Runnable() {
			public void run() {
				sb.setClickable(true);
				sb.setFocusable(true);
				sb.setEnabled(true);
			}
		}, 250);
	}

	protected void stopSound() {

		// Only a player that is currently playing is stopped and dropped.
		if (this.mp != null) {
			if (this.mp.isPlaying()) {
				this.mp.stop();
				this.mp = null;
			}
	    }
	}
	
	/**
	 * Final step of each success path. It runs after the zone dialog's OK, directly on a match
	 * when an advanced bravo popup follows, or after the one-second delay when there are no goals.
	 * It closes any quit menu and the audio, then finishes the activity.
	 */
	protected void proceedFoundZone() {

		if (this.quitDialog != null) {
			this.quitDialog.dismiss();
			this.quitDialog = null;
		}
		
		this.stopSound();

		// For a found zone, a bag object referencing the zone's riddle becomes the riddle's
		// reward. removeAllUnlockRewards runs first, so this is the only unlock reward left on the
		// riddle.
		if (this.indexFound >= 0) {
			
			// create the corresponding object and add it to rewards
			LocationUnlockZone zone = this.goals.get(this.indexFound);

			String str = "engine unlock id " + zone.riddleId;
			BagObject obj = new BagObject(PlayingManager.getInstance().currentAnswer.circuitRiddle.circuit,
											8,
											0, str, str, "");
			// The ID is the negated value taken from the circuit controller's internal ID counter.
			obj.ID = - PlayingManager.getInstance().currentAnswer.circuitRiddle.circuit.controller.createInternalID();
			obj.createInternalID();
			obj.referenceID = zone.riddleId;

			PlayingManager.getInstance().currentAnswer.circuitRiddle.controller.removeAllUnlockRewards();
			
			PlayingManager.getInstance().currentAnswer.circuitRiddle.rewards.add(obj);
		}
		
		
		// examiner le PopUp qui est en dessous
		if (PlayingManager.getInstance().currentAnswer.controller.hasAnAdvancedBravoPopup() == true) {
			PlayingManager.getInstance().currentAnswer.controller.rightAnswer(true, false, -1);
		}
		else {
			PlayingManager.getInstance().currentAnswer.controller.rightAnswer(false, false, -1);
		}
		
		// close the riddle
		finish();
	}
	
	
	private void stopListening() {
		
        // Reached both on a match and from onDestroy, so it can run twice for one activity.
        JDPLocationManager.getInstance().stopListening(this);
	}

	
    @Override
    public void onDestroy() {
		// The receiver is released and location updates stop here, whichever path closed the
		// activity.
		if (receiver != null) unregisterReceiver(receiver);
		stopListening();
        super.onDestroy();
    }

    /**
     * Back is disabled. The activity closes through the slide menu, a found zone, denied location
     * or a riddle-over broadcast.
     */
    @Override
    public void onBackPressed() {

    	// no back from this activity
    }
    
    
    @Override
    protected void onStop() {

		super.onStop();

    	// cut the music when popped back
		stopSound();
	}
    
    /**
     * Stopping the sound here as well as in onStop silences the looping zone audio as soon as the
     * activity is paused.
     */
    @Override
    protected void onPause() {
    	
		super.onPause();

    	// cut the music when paused
		stopSound();
    }


    
    //
    //
    // REGISTER AND UNREGISTER TO EVENT
    
	protected void registerReceiver() {
		
		// The receiver is built with this activity as the ApplicationNotifiable whose event()
		// handles the riddle-over broadcast.
		receiver = new ActivityReceiver(this);
		registerReceiver(receiver, new IntentFilter("com.oblavan.base.RIDDLE_OVER_INTENT"));
	}

	@Override
	public void event(String action, Intent intent) {
		if (action.equals("com.oblavan.base.RIDDLE_OVER_INTENT") == true) {
			// riddle is over, kill activity
			finish();
		}
	}
	
	
	private void makeUseOfNewLocation(Location location) {
	
		if (location == null)
			return;
		
		// over is set on the first match, or from the start when there are no goals, so later
		// fixes are ignored and a zone is never handled twice.
		if (over)
			return;
		
		for (LocationUnlockZone zone : this.goals) {
			
			// The first zone for which match returns 1 wins, and the loop breaks right after
			// handling it.
			if (RiddleAnswerController.match(zone.location, location) == 1) {
				
				// it's bravo !
				this.indexFound = this.goals.indexOf(zone);
				
				// stop listening to location updates
				stopListening();
				this.over = true;

				// play the audio if it exists
				if (zone.audio.length() > 0) {
					// Audio failures are reported silently and do not block the found-zone flow.
					try {
							
						mp = new MediaPlayer();
						FileInputStream fs = new FileInputStream(PlayingManager.getInstance().getFilesDirectory(zone.audio));
				        FileDescriptor fd = fs.getFD();
						
						mp.setDataSource(fd);
						mp.setLooping(true);
						mp.start();
						fs.close();
					}
					catch(Exception ee) {
						ee.printStackTrace();
						ErrorReporter.getInstance().handleSilentException(ee);
					}
				}

				// dans tous les cas
				if (this.quitDialog != null) {
					this.quitDialog.dismiss();
					this.quitDialog = null;
				}
				
				// With an advanced bravo popup the flow goes straight on. Otherwise the zone's
				// text is shown, and its OK button continues.
				if (PlayingManager.getInstance().currentAnswer.controller.hasAnAdvancedBravoPopup() == true) {
					this.proceedFoundZone();
				}
				else {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
				    builder.setTitle("");
				    builder.setMessage(zone.text);
			        builder.setPositiveButton(Settings.getString("jdp_OK"), new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int whichButton) {
			            	
			            	AnswerLocationUnlockActivity.this.proceedFoundZone();
			            	dialog.cancel();
			            }
			        });
				    builder.show();
				}
				
				break;
			}
		}
	}
	
	
}
