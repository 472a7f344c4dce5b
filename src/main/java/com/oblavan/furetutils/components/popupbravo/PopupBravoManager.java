package com.oblavan.furetutils.components.popupbravo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblavan.furetutils.MeasureUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * The popups that tell a right or wrong answer. A plain message is shown as an alert with one
 * button. An "advanced" message is a JSON object with optional keys title, text, image (a path in
 * the circuit's files folder) and button (the button's text), for example
 * {"title":"Bravo!","image":"medal.png","text":"You found it."}.
 */
public class PopupBravoManager {

	static final PopupBravoManager INSTANCE = new PopupBravoManager();

	public static PopupBravoManager getInstance() {
		return INSTANCE;
	}

	JSONObject parse(String msg) {
		// Only text that starts with '{' after trimming is tried as JSON. Anything else, or
		// invalid JSON, is shown as a plain message.
		if (msg == null || !msg.trim().startsWith("{")) return null;
		try {
			return new JSONObject(msg.trim());
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * True when msg would be shown with the advanced layout.
	 */
	public boolean isAdvancedBravoWrongPopupMsg(String msg) {
		return parse(msg) != null;
	}

	/**
	 * Shows the popup for msg and returns it. It cannot be cancelled: its button calls listener
	 * with BUTTON_POSITIVE. baseDir is the circuit's folder.
	 */
	public Dialog advancedBravoWrongPopupMsg(Activity activity, File baseDir, String msg, String ok, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		JSONObject json = parse(msg);
		if (json == null) {
			builder.setMessage(msg);
		} else {
			if (json.has("title")) builder.setTitle(json.optString("title"));
			// The JSON's button text replaces ok when present.
			ok = json.optString("button", ok);
			// The views are made from the builder's context, so they take the dialog's theme.
			Context c = builder.getContext();
			LinearLayout content = new LinearLayout(c);
			content.setOrientation(LinearLayout.VERTICAL);
			content.setGravity(Gravity.CENTER_HORIZONTAL);
			int p = MeasureUtils.dipToPixel(16);
			content.setPadding(p, p, p, p);
			String image = json.optString("image", "");
			if (image.length() > 0) {
				// The image path is resolved under baseDir/files. A missing or unreadable file
				// just leaves the image out.
				Drawable d = Drawable.createFromPath(new File(baseDir, "files/" + image).getPath());
				if (d != null) {
					ImageView iv = new ImageView(c);
					iv.setImageDrawable(d);
					iv.setAdjustViewBounds(true);
					iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
					content.addView(iv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				}
			}
			String text = json.optString("text", "");
			if (text.length() > 0) {
				TextView tv = new TextView(c);
				tv.setText(text);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				tv.setGravity(Gravity.CENTER);
				content.addView(tv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			}
			builder.setView(content);
		}
		builder.setPositiveButton(ok, listener);
		// Back and taps outside do not close the dialog; the button is the way out.
		builder.setCancelable(false);
		Dialog dialog = builder.create();
		dialog.show();
		return dialog;
	}
}
