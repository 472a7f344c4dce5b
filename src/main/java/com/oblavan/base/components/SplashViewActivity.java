/*
 * Shows a full-screen splash image, then moves on either after a timer or, on the game screen,
 * after a tap. The "gameScreen" extra picks the mode: without it, settings are loaded and the
 * launch intent is handed to AppManager; with it, the played circuit's opening image and duration
 * are used and EngineActivity is started. The timer is the only shared state: it is created in
 * onCreate/onResume, cancelled on pause, destroy and touch, and play() cancels it before acting,
 * so the next screen is entered once per timer run.
 */
package com.oblavan.base.components;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.ImageView;

import com.oblavan.base.AppManager;
import com.oblavan.base.EngineActivity;
import com.oblavan.base.JDPActivity;
import com.oblavan.base.PlayingManager;
import com.oblavan.base.Settings;
import com.oblavan.base.data.CircuitShort;
import com.oblavan.utils.JDPEventLogger;

import java.util.Iterator;
import java.util.Set;

public class SplashViewActivity extends JDPActivity {

CountDownTimer timer;
float duration=AppManager.APP_SPLASHSCREEN_DURATION_SECONDS;
boolean gameScreen=false;


/**
 * Finishes the splash in both modes, so every path through play() ends this activity. The timer is
 * cancelled first, so a user choice and a timer expiry cannot both launch the next screen.
 */
protected void play() {
	if (timer!=null) {
		timer.cancel();
		timer=null;
	}
	
	if (!gameScreen) {
	    Settings.getInstance().load();
	    AppManager.getInstance().proceedAfterAppSplashScreen(getIntent());
	} else {
		Intent i=new Intent();
		Settings.getInstance().launchNewGameReset();
		i.setClass(this, EngineActivity.class);
		JDPEventLogger.getInstance().addEvent("Start EngineActivity from SpashView");
		// The engine is launched from the portal activity held in Settings, not from this splash,
		// which finishes right after.
		Settings.getInstance().portalActivity.startActivity(i);
	}

	finish();

}

@Override
public boolean dispatchTouchEvent(MotionEvent ev) {
    // Every ACTION_DOWN is consumed and returns true, and other actions return false without
    // reaching super, so the splash's own views never receive touches.
    switch (ev.getAction())
    {
        case MotionEvent.ACTION_DOWN:
        {
            // On the game screen a tap stops the countdown. The user then either answers the
            // author dialog or, when there is no author URL, goes straight on through play().
            if (gameScreen) {
				if (timer!=null) {
					timer.cancel();
					timer=null;
				}
				
				final CircuitShort circuit = PlayingManager.getInstance().playedCircuitShort;
				if (circuit!=null) {
					if (circuit.authorURL.length()>0) {
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle(Settings.getString("jdp_Warning"));
						builder.setMessage(Settings.getString("jdp_VisitAuthor"));
						builder.setNegativeButton(Settings.getString("jdp_Cancel"), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) { 
									dialog.cancel();
									play();
								} 
							}); 
						// Choosing OK opens the author URL but does not call play(), so this
						// activity stays open with its timer already cancelled.
						builder.setPositiveButton(Settings.getString("jdp_OK"), new DialogInterface.OnClickListener() { 

								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
									Intent i = new Intent(Intent.ACTION_VIEW);
									i.setData(Uri.parse(circuit.authorURL));
									JDPEventLogger.getInstance().addEvent("View author URL from SpashView");
									startActivity(i);
								} 
							}); 
						builder.show();
													
					} else {
						play();
					}
				}
			}
            return true;
        }
    }

    return false;
}

protected void setTimer() {
	// Guards against a second timer, because both onCreate and the following onResume call this
	// method.
	if (timer!=null) return;
	
	CircuitShort circuit = PlayingManager.getInstance().playedCircuitShort;

    // The duration is in seconds and has a floor of two seconds: 1.5 s gives 1500 ms, which is
    // raised to 2000.
    long timeoutDuration = (long)(duration*1000);
    if (timeoutDuration<2000)
    	timeoutDuration = 2000;
    
    timer = new CountDownTimer(timeoutDuration, 1000) {

        public void onTick(long millisUntilFinished) {}

        public void onFinish() {
            play();
        }
     };

     timer.start();
}

@Override
public void onBackPressed() {
	// Intentionally blocking back button
}


@Override
public void onResume()
{
    super.onResume();

    setTimer();
}

@Override
public void onPause()
{
    super.onPause();
	// Dropping the timer here lets onResume start a fresh countdown of the full duration.
	if (timer!=null) {
		timer.cancel();
		timer=null;
	}
}


@Override
public void onDestroy()
{
    super.onDestroy();
	if (timer!=null) {
		timer.cancel();
		timer=null;
	}
}



@Override
public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Bundle bundleExtras = getIntent().getExtras();
    if (bundleExtras != null) {
        Set<String> keys = bundleExtras.keySet();
        Iterator<String> it = keys.iterator();
        while (it.hasNext()) {
            String key = it.next();
            bundleExtras.get(key);
        }
    }

  // Must run before setContentView, which Android requires for window features.
  requestWindowFeature(Window.FEATURE_NO_TITLE);

  if (bundleExtras!=null) {
	  gameScreen=bundleExtras.getBoolean("gameScreen", false);
  }

  setContentView(Settings.getLayoutId("jdp_splash"));
  
  ImageView iv=(ImageView)findViewById(Settings.getResourceId("jdp_splash"));
  iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
	  
  if (gameScreen) {
	  CircuitShort circuit = PlayingManager.getInstance().playedCircuitShort;
	  if (circuit!=null) {
		  // On the game screen the circuit's opening duration replaces the app-wide default before
		  // setTimer reads it.
		  this.duration=circuit.openingDuration;
		  
		  if ((circuit.openingImage!=null)&&(!circuit.openingImage.equals(""))) {
				iv.setImageDrawable(Drawable.createFromPath(Settings.getInstance().getFilesDirectory(circuit, circuit.openingImage).getPath()));
		  }
	  }	  
  }

  setTimer();

}

}
