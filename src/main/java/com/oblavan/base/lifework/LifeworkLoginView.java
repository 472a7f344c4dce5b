/*
 * Builds the form in code: a prompt, a one-line code field and a submit button. Submitting posts
 * the trimmed code and circuit id on a new thread. Control then returns to the main looper, which
 * re-enables the button. It either shows an error toast or stores the member and runs the
 * circuit's default action.
 */
package com.oblavan.base.lifework;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.oblavan.base.Settings;
import com.oblavan.base.data.CircuitShort;
import com.oblavan.base.gamelogic.CircuitActions;
import com.oblavan.base.network.CircuitDownloader;

import org.json.JSONObject;

/**
 * Asks for the lifework member code before a circuit reserved to members
 * (furet://circuit/joinconnected/<id>); once the server knows the code, the member is connected
 * and the circuit is downloaded or played.
 */
public class LifeworkLoginView extends LinearLayout {

	public LifeworkLoginView(final Activity activity, final int circuitId) {
		super(activity);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);
		setBackgroundColor(Color.WHITE);
		// 16 dp in pixels, e.g. 32 px at density 2.0.
		int pad = (int) (16 * activity.getResources().getDisplayMetrics().density);
		setPadding(pad, pad, pad, pad);

		TextView title = new TextView(activity);
		title.setTextColor(Color.BLACK);
		title.setText(Settings.getString("jdp_LifeworkLogin"));
		addView(title);

		final EditText code = new EditText(activity);
		code.setTextColor(Color.BLACK);
		code.setSingleLine(true);
		addView(code, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		final Button submit = new Button(activity);
		submit.setText(Settings.getString("jdp_Submit"));
		addView(submit);

		final Handler ui = new Handler(Looper.getMainLooper());
		submit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final String memberCode = code.getText().toString().trim();
				// Disabled while the request runs, so repeated taps don't send several logins. It
				// is re-enabled on the UI thread whatever the outcome.
				submit.setEnabled(false);
				new Thread() {
					@Override
					public void run() {
						JSONObject member = null;
						try {
							JSONObject reply = new JSONObject(CircuitDownloader.serverPost("webservices/lwlogin", "code", memberCode, "circuit_id", "" + circuitId));
							// member stays null on an exception, a reply other than OK, or a reply
							// without lw_m. All three end in the same error toast.
							if ("OK".equals(reply.optString("res"))) member = reply.optJSONObject("lw_m");
						} catch (Exception e) {
						}
						// A final copy, so the UI-thread runnable can read the result.
						final JSONObject connected = member;
						ui.post(new Runnable() {
							@Override
							public void run() {
								submit.setEnabled(true);
								if (connected == null) {
									Toast.makeText(activity, Settings.getString("jdp_ConnexionError"), Toast.LENGTH_LONG).show();
									return;
								}
								// Stored before the circuit action runs, so the member is already
								// connected when it starts.
								JDPLifeworkManager.getInstance().updateMember(connected);
								// Only the ID of this CircuitShort is filled in.
								CircuitShort circuit = new CircuitShort();
								circuit.ID = circuitId;
								new CircuitActions(circuit, -1).defaultAction();
							}
						});
					}
				}.start();
			}
		});
	}
}
