// Stand-in for the partner app's sign-in screen: a plain Activity that says it has no account service.
package com.verazane.baladenigm.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ConnexionActivity extends Activity {
	public static void launchFrom(Activity activity) {
		activity.startActivity(new Intent(activity, ConnexionActivity.class));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(0xffffffff);
		TextView text = new TextView(this);
		text.setText("Sign-in is not available.");
		text.setTextColor(0xff000000);
		layout.addView(text);
		Button close = new Button(this);
		close.setText("Close");
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		layout.addView(close);
		setContentView(layout);
	}
}
