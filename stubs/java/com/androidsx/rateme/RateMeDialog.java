// Stand-in for the rate-me dialog library: a plain dialog asking to rate the app on the store, with optional e-mail feedback.
package com.androidsx.rateme;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class RateMeDialog extends DialogFragment {
	private Builder builder;
	private DialogInterface rateDismiss;

	/** Told dismiss() once the dialog closes, whichever way. */
	public void setRateDismiss(DialogInterface rateDismiss) {
		this.rateDismiss = rateDismiss;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LinearLayout layout = new LinearLayout(getActivity());
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView header = new TextView(getActivity());
		header.setText(builder.appName);
		header.setBackgroundColor(builder.headerBackgroundColor);
		header.setTextColor(builder.headerTextColor);
		header.setPadding(24, 24, 24, 24);
		layout.addView(header);
		TextView body = new TextView(getActivity());
		body.setText("Do you like " + builder.appName + "? Please rate it.");
		body.setBackgroundColor(builder.bodyBackgroundColor);
		body.setTextColor(builder.bodyTextColor);
		body.setPadding(24, 24, 24, 24);
		layout.addView(body);
		Button rate = new Button(getActivity());
		rate.setText("Rate");
		rate.setTextColor(builder.rateButtonTextColor);
		StateListDrawable background = new StateListDrawable();
		background.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(builder.rateButtonPressedBackgroundColor));
		background.addState(new int[0], new ColorDrawable(builder.rateButtonBackgroundColor));
		rate.setBackground(background);
		rate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + builder.packageName)));
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
				dismiss();
			}
		});
		layout.addView(rate);
		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity()).setView(layout).setNegativeButton("No, thanks", null);
		if (builder.feedbackEmail != null) {
			dialog.setNeutralButton("Feedback", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface d, int which) {
					try {
						startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + builder.feedbackEmail)));
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
				}
			});
		}
		return dialog.create();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (rateDismiss != null) {
			rateDismiss.dismiss();
		}
	}

	public static class Builder {
		final String packageName;
		final String appName;
		String feedbackEmail;
		int headerBackgroundColor = 0xffffffff;
		int headerTextColor = 0xff000000;
		int bodyBackgroundColor = 0xffffffff;
		int bodyTextColor = 0xff000000;
		int rateButtonBackgroundColor = 0xffeeeeee;
		int rateButtonTextColor = 0xff000000;
		int rateButtonPressedBackgroundColor = 0xffcccccc;

		public Builder(String packageName, String appName) {
			this.packageName = packageName;
			this.appName = appName;
		}

		public Builder enableFeedbackByEmail(String email) {
			feedbackEmail = email;
			return this;
		}

		public Builder setHeaderBackgroundColor(int color) {
			headerBackgroundColor = color;
			return this;
		}

		public Builder setHeaderTextColor(int color) {
			headerTextColor = color;
			return this;
		}

		public Builder setBodyBackgroundColor(int color) {
			bodyBackgroundColor = color;
			return this;
		}

		public Builder setBodyTextColor(int color) {
			bodyTextColor = color;
			return this;
		}

		public Builder setRateButtonBackgroundColor(int color) {
			rateButtonBackgroundColor = color;
			return this;
		}

		public Builder setRateButtonTextColor(int color) {
			rateButtonTextColor = color;
			return this;
		}

		public Builder setRateButtonPressedBackgroundColor(int color) {
			rateButtonPressedBackgroundColor = color;
			return this;
		}

		public RateMeDialog build() {
			RateMeDialog dialog = new RateMeDialog();
			dialog.builder = this;
			return dialog;
		}
	}
}
