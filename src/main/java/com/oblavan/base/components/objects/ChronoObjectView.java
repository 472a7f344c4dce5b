/*
 * Displays a stopwatch whose time is kept in a bag object's controller, with a title, a large time
 * label and a start/stop button. A Runnable ticker redraws the label every 100 ms while the
 * controller reports the chrono as started, and it stops rescheduling itself once the chrono
 * stops. The ticker starts when the view is attached and is removed when it is detached. The
 * button toggles the controller, saves the circuit's progress, broadcasts an object change and
 * restarts the ticker.
 */
package com.oblavan.base.components.objects;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblavan.base.ActivityReceiver;
import com.oblavan.base.Settings;
import com.oblavan.base.data.BagObject;

import java.util.ArrayList;
import java.util.Locale;

/**
 * A stopwatch object (type 17): its title, the time counted so far and a start/stop button. The
 * time lives in the object's controller, so it keeps running while the view is closed.
 */
public class ChronoObjectView extends LinearLayout {
	BagObject object;
	TextView timeLabel;
	Button toggleButton;
	/**
	 * The ticker reposts itself only while the chrono runs, so a stopped chrono gets one last
	 * refresh and no further callbacks.
	 */
	Runnable ticker = new Runnable() {
		@Override
		public void run() {
			refresh();
			if (object.controller.isChronoStarted())
				postDelayed(this, 100);
		}
	};

	public ChronoObjectView(Context context, BagObject object) {
		super(context);
		this.object = object;
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		setBackgroundDrawable(Settings.getInstance().getBackgroundScreen0(object.circuit));

		TextView title = new TextView(context);
		// An empty title falls back to the short title.
		title.setText(object.title.length() > 0 ? object.title : object.shortTitle);
		title.setTextColor(Color.BLACK);
		title.setTextSize(22);
		title.setGravity(Gravity.CENTER);
		addView(title);

		timeLabel = new TextView(context);
		timeLabel.setTextColor(Color.BLACK);
		timeLabel.setTextSize(40);
		timeLabel.setGravity(Gravity.CENTER);
		addView(timeLabel);

		toggleButton = new Button(context);
		toggleButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ChronoObjectView.this.object.controller.chronoToggle();
				Settings.getInstance().saveCircuitProgress(ChronoObjectView.this.object.circuit);
				ActivityReceiver.fireEvent("com.oblavan.base.OBJECT_CHANGED");
				// Any pending tick is removed before running the ticker again, so a toggle never
				// leaves two loops posted at once.
				removeCallbacks(ticker);
				ticker.run();
			}
		});
		addView(toggleButton);
		refresh();
	}

	protected void refresh() {
		ArrayList<Long> c = object.controller.getChronoComponents(object.controller.getChronoTime());
		// The first four components of the controller's time are each printed with at least two
		// digits, so 5 shows as 05. Locale.US keeps the digits ASCII whatever the device locale
		// is.
		timeLabel.setText(String.format(Locale.US, "%02d:%02d:%02d.%02d", c.get(0), c.get(1), c.get(2), c.get(3)));
		toggleButton.setText(Settings.getString(object.controller.isChronoStarted() ? "jdp_ChronoStop" : "jdp_ChronoStart"));
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Restarting on attach brings the label up to date at once, even if the chrono kept
		// running while the view was away.
		ticker.run();
	}

	@Override
	protected void onDetachedFromWindow() {
		// Removing the pending tick stops the loop from running on a detached view.
		removeCallbacks(ticker);
		super.onDetachedFromWindow();
	}
}
