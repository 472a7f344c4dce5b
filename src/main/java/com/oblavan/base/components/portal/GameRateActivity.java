/*
 * Lets the player rate a game's quality and difficulty with two five-star bars and send the marks
 * to the web service. rateGame starts the activity from the top activity with the circuit ID in
 * the intent. Submit sends each mark above zero as its own request, then closes at once without
 * waiting for the replies, which only show a toast on error. Cancel closes without sending
 * anything.
 */
package com.oblavan.base.components.portal;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.oblavan.base.Settings;
import com.oblavan.base.network.WebSerivceManager;
import com.oblavan.base.network.WebServiceHandler;
import com.oblavan.furetutils.ExtendedActivity;
import com.oblavan.furetutils.MeasureUtils;

/**
 * Asks the player to rate a finished game, its quality and its difficulty (1 to 5 stars), and
 * sends the marks given to the server.
 */
public class GameRateActivity extends ExtendedActivity {

	public static void rateGame(int circuitId) {
		Activity activity = Settings.getInstance().topActivity();
		activity.startActivity(new Intent(activity, GameRateActivity.class).putExtra("circuitId", circuitId));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without the extra, the ID is -1 and is sent as it is.
		final int circuitId = getIntent().getIntExtra("circuitId", -1);
		setTitle(Settings.getString("jdp_RateGame"));

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.WHITE);
		int p = MeasureUtils.dipToPixel(16);
		root.setPadding(p, p, p, p);
		final RatingBar quality = addRating(root, Settings.getString("jdp_RateQuality"));
		final RatingBar difficulty = addRating(root, Settings.getString("jdp_RateDifficulty"));

		Button send = new Button(this);
		send.setText(Settings.getString("jdp_Submit"));
		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WebServiceHandler handler = new WebServiceHandler() {
					@Override
					public void result(Object result, String errorMsg) {
						// The toast uses the application context, since the activity may already
						// have finished when the reply comes.
						if (errorMsg != null) Toast.makeText(Settings.getInstance().applicationContext, errorMsg, Toast.LENGTH_SHORT).show();
					}
				};
				// A bar left at zero stars is not sent, so the player can rate just one of the
				// two.
				if (quality.getRating() > 0) WebSerivceManager.getInstance().rateQuality(quality.getRating(), circuitId, handler);
				if (difficulty.getRating() > 0) WebSerivceManager.getInstance().rateDifficulty(difficulty.getRating(), circuitId, handler);
				finish();
			}
		});
		root.addView(send);

		Button cancel = new Button(this);
		cancel.setText(Settings.getString("jdp_Cancel"));
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		root.addView(cancel);
		setContentView(root);
	}

	RatingBar addRating(LinearLayout root, String label) {
		TextView text = new TextView(this);
		text.setText(label);
		text.setTextColor(Color.BLACK);
		root.addView(text);
		RatingBar bar = new RatingBar(this);
		bar.setNumStars(5);
		// Only whole stars are allowed: ratings run from 0 to 5 in steps of 1.
		bar.setStepSize(1);
		// WRAP_CONTENT keeps the bar to its five stars; a stretched RatingBar can draw more stars
		// than that.
		root.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		return bar;
	}
}
