package com.oblavan.base.components.riddles;

import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblavan.base.AppManager;
import com.oblavan.base.JDPLocationManager;
import com.oblavan.base.PlayingManager;
import com.oblavan.base.Settings;
import com.oblavan.base.data.RiddleAnswer;
import com.oblavan.base.gamelogic.RiddleAnswerController;

import java.util.ArrayList;

/**
 * Answer type 2: answered when the device is within one of the goal places. "I am there" with a
 * position outside every place counts as a wrong answer.
 */
public class AnswerLocationActivity extends BaseAnswerActivity implements JDPLocationManager.JDPLocationRequestListener {

	/**
	 * Read once in onCreate. When there are no goals, nearestGoal returns null and no fix can ever
	 * count as right.
	 */
	protected ArrayList<Location> goals;
	protected Location lastLocation = null;
	protected TextView statusText;
	protected boolean reached = false;

	public static void launch(RiddleAnswer currentAnswer) {
		if (canLocate())
			start(AnswerLocationActivity.class, currentAnswer, null);
	}

	/** Warns and returns false when the device has no location. */
	static boolean canLocate() {
		if (!AppManager.getInstance().isLocationAvailable()) {
			AppManager.getInstance().warnLocation(PlayingManager.getInstance().engineActivity);
			return false;
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(Settings.getLayoutId("jdp_answerlocation"));
		findViewById(Settings.getResourceId("jdp_root")).setKeepScreenOn(true);
		((TextView) findViewById(Settings.getResourceId("jdp_loctitle"))).setText(answer.title + answer.controller.getAttemptsTextSuffix());
		statusText = (TextView) findViewById(Settings.getResourceId("jdp_locstatus"));
		statusText.setText(Settings.getString("jdp_LocSearching"));

		String bg = answer.controller.getBackgroundImagePath();
		if (bg != null)
			((ImageView) findViewById(Settings.getResourceId("jdp_locbgimage"))).setImageDrawable(Drawable.createFromPath(bg));

		findViewById(Settings.getResourceId("jdp_loccheck")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				check();
			}
		});

		goals = answer.controller.getGoalLocations();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// A screen that comes back after the goal was reached does not restart location updates.
		if (!reached)
			JDPLocationManager.getInstance().startListening(this.permissionsManager, this, -1, -1, 2);
	}

	@Override
	protected void onStop() {
		// Updates stop whenever the screen is hidden. onStart resumes them while the goal is still
		// unreached.
		JDPLocationManager.getInstance().stopListening(this);
		super.onStop();
	}

	@Override
	public void locationReceived(Location location) {
		if (location == null || reached)
			return;
		lastLocation = location;
		showLocation(location);
		if (answer.controller.isCorrectLocation(location) == 1)
			reachedGoal();
	}

	@Override
	public void locationDenied() {
		finish();
	}

	protected void showLocation(Location location) {
		statusText.setText(String.format(Settings.getString("jdp_LocAccuracy"), (int) location.getAccuracy()));
	}

	/** The goal nearest to a location, or null without goals. */
	protected Location nearestGoal(Location location) {
		Location best = null;
		for (Location g : goals)
			if (best == null || location.distanceTo(g) < location.distanceTo(best))
				best = g;
		return best;
	}

	protected void reachedGoal() {
		// Set before the listener stops and the answer is given, so a fix already on its way is
		// ignored and the answer is not given twice.
		reached = true;
		JDPLocationManager.getInstance().stopListening(this);
		// the bravo popup shows over this screen; the answer-over event then closes it
		answer.controller.rightAnswer(this, true, false, -1, true);
	}

	/** "I am there": a position away from every goal is wrong, an imprecise one asks to wait. */
	protected void check() {
		if (reached)
			return;
		// Without any fix yet, the tap is treated like an imprecise position (0): the player is
		// asked to wait, not counted wrong.
		int res = lastLocation == null ? 0 : answer.controller.isCorrectLocation(lastLocation);
		if (res == 1)
			reachedGoal();
		else if (res == 0)
			statusText.setText(Settings.getString("jdp_LocNotPrecise"));
		else
			answer.controller.wrongAnswer(this, RiddleAnswerController.WrongUserInterfaceType.POPUP_INFO, -1, null);
	}
}
