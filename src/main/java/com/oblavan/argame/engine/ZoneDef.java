package com.oblavan.argame.engine;

import org.json.JSONObject;

/**
 * A rectangle on one image target, in fractions of the target (0..1, top left to bottom right).
 */
public class ZoneDef {
	final String id;
	public final int target_index;
	final float tlx, tly, brx, bry;

	ZoneDef(JSONObject json) {
		id = json.optString("id");
		// Target 0 when the script gives none.
		target_index = json.optInt("target_index", 0);
		JSONObject r = json.optJSONObject("rect");
		if (r == null)
			r = new JSONObject();
		tlx = (float) r.optDouble("tlx", 0);
		tly = (float) r.optDouble("tly", 0);
		brx = (float) r.optDouble("brx", 1);
		bry = (float) r.optDouble("bry", 1);
	}

	boolean contains(float x, float y) {
		return x >= tlx && x <= brx && y >= tly && y <= bry;
	}

	public float centerX() {
		// For example, tlx 0.2 and brx 0.6 give 0.4.
		return (tlx + brx) / 2;
	}

	public float centerY() {
		return (tly + bry) / 2;
	}
}
