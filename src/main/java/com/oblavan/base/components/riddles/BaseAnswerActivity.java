package com.oblavan.base.components.riddles;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

import com.oblavan.base.ActivityReceiver;
import com.oblavan.base.ApplicationNotifiable;
import com.oblavan.base.JDPActivity;
import com.oblavan.base.PlayingManager;
import com.oblavan.base.Settings;
import com.oblavan.base.data.RiddleAnswer;
import com.oblavan.furetutils.ExtendedActivity;
import com.oblavan.furetutils.components.NavBarView;
import com.oblavan.utils.JDPEventLogger;

/**
 * Common frame of the answer screens: started from the engine with the answer kept in
 * PlayingManager.currentAnswer, closed when that answer or its riddle is over, back quits.
 */
public abstract class BaseAnswerActivity extends JDPActivity implements ApplicationNotifiable, ExtendedActivity.JDPUserActions {

	protected RiddleAnswer answer;
	protected ActivityReceiver receiver;
	FrameLayout frame = null;

	/** Stores the answer and starts the activity from the engine. */
	static void start(Class<? extends Activity> activityClass, RiddleAnswer currentAnswer, Bundle extras) {
		Activity engine = PlayingManager.getInstance().engineActivity;
		Intent intent = new Intent(engine, activityClass);
		if (extras != null)
			intent.putExtras(extras);
		// Must be set before startActivity, because the new screen's onCreate reads the answer
		// from here and not from the intent.
		PlayingManager.getInstance().currentAnswer = currentAnswer;
		JDPEventLogger.getInstance().addEvent("Start " + activityClass.getSimpleName() + " " + currentAnswer.ID);
		engine.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		answer = PlayingManager.getInstance().currentAnswer;
		receiver = new ActivityReceiver(this);
		// Both intents go to the same receiver. It is unregistered in onDestroy.
		registerReceiver(receiver, new IntentFilter(ActivityReceiver.RIDDLE_OVER_INTENT));
		registerReceiver(receiver, new IntentFilter(ActivityReceiver.ANSWER_OVER_INTENT));
	}

	/** Shows a view made in code as the screen's content, under the nav bar. */
	protected void setContentFrame(View view) {
		// The frame layout is set once, on the first call. Later calls only swap the view inside
		// it.
		if (frame == null) {
			setContentView(Settings.getLayoutId("jdp_answerframe"));
			frame = (FrameLayout) findViewById(Settings.getResourceId("jdp_answerframe"));
		}
		frame.removeAllViews();
		frame.addView(view);
	}

	@Override
	public void initNavBar(NavBarView navBar) {
		super.initNavBar(navBar);
		Settings.initEngineNavBar(navBar);
		navBar.hideMenuButton();
		updateNavbarAnswerHelpButton(navBar);
	}

	@Override
	public void event(String action, Intent intent) {
		// The end of the riddle closes any answer screen. The end of an answer closes only the
		// screen whose answer ID matches "paramInt0".
		if (action.equals(ActivityReceiver.RIDDLE_OVER_INTENT))
			finish();
		else if (action.equals(ActivityReceiver.ANSWER_OVER_INTENT) && intent.getExtras() != null
				&& intent.getExtras().getInt("paramInt0") == answer.ID)
			finish();
	}

	@Override
	public void userActionExit() {
		// leaving without solving stops the answer being played
		PlayingManager.getInstance().userQuitAnswer();
		finish();
	}

	@Override
	public void onBackPressed() {
		userActionExit();
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(receiver);
		// Progress is saved every time an answer screen is destroyed, whatever closed it.
		PlayingManager.getInstance().savePlayedCircuitProgress();
		super.onDestroy();
	}

	/** An image of the circuit's files, or the named drawable when the name is empty or unreadable. */
	protected static Drawable circuitDrawable(String name, String fallback) {
		// A null or empty name skips the circuit lookup and goes straight to the fallback.
		Drawable d = (name == null || name.length() == 0) ? null : PlayingManager.getInstance().getCurrentCircuitDrawable(name);
		return d != null ? d : Settings.getDrawable(fallback);
	}
}
