/*
 * Builds the About screen in code: a padded vertical column of black text lines (application name,
 * version name with its version code in brackets, and an optional contact email) inside a white
 * scroll view. Each line goes through addText, so the lines differ only in text and size.
 */
package com.oblavan.base;

import android.graphics.Color;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.oblavan.def.BuildConfig;
import com.oblavan.furetutils.ExtendedActivity;
import com.oblavan.furetutils.MeasureUtils;

/**
 * The About page of the portal's side menu: application name, version and contact.
 */
public class AboutActivity extends ExtendedActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(Settings.getString("jdp_About"));
		LinearLayout content = new LinearLayout(this);
		content.setOrientation(LinearLayout.VERTICAL);
		// The same 16 dp, turned into pixels, pads all four sides of the column.
		int p = MeasureUtils.dipToPixel(16);
		content.setPadding(p, p, p, p);
		addText(content, Settings.getString("jdp_app_name"), 22);
		addText(content, BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")", 14);
		String contact = Settings.getStringOrNull("jdp_ContactEmail");
		// The contact line is left out when the setting gives null.
		if (contact != null) addText(content, contact, 14);
		ScrollView scroll = new ScrollView(this);
		scroll.setBackgroundColor(Color.WHITE);
		scroll.addView(content);
		setContentView(scroll);
	}

	void addText(LinearLayout content, String s, int size) {
		TextView t = new TextView(this);
		t.setText(s);
		t.setTextSize(size);
		t.setTextColor(Color.BLACK);
		content.addView(t);
	}
}
