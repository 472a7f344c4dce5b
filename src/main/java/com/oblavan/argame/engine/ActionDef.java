package com.oblavan.argame.engine;

import org.json.JSONObject;

/**
 * One action of a script, as written in its "actions" list. Types: IMAGE (drawn on its zone), CHECK (a mark at the
 * centre of its zone), FULLSCREEN (an image over the screen), VIDEO, SOUND, POPUP (shows its text), CHALLENGE (plays
 * riddle riddle_id, confirmed by its text), CIRCUIT (opens game circuit_id), WIN and LOSE.
 */
public class ActionDef {
	final String id;
	final String type;
	final ZoneDef zone;
	final JSONObject json;

	/**
	 * zone is null when zone_id names no zone, and such an action counts as always seen.
	 */
	ActionDef(JSONObject json, ZoneDef zone) {
		this.json = json;
		this.zone = zone;
		id = json.optString("id");
		// Upper-cased so the script may write the type in any case; every test compares against
		// the upper-case names.
		type = json.optString("type").toUpperCase();
	}

	public String getType() {
		return type;
	}

	/** Shown on the target or the screen: ends once seen for duration seconds. */
	boolean isDisplay() {
		return type.equals("IMAGE") || type.equals("CHECK") || type.equals("FULLSCREEN");
	}

	/** Ended only from outside: the media is over, or the challenge's riddle was played. */
	boolean isWaiting() {
		return type.equals("VIDEO") || type.equals("SOUND") || type.equals("CHALLENGE");
	}

	/** Seconds a display action is shown before it ends and goes; 0 keeps it shown and ends it when first seen. */
	int getDuration() {
		return json.optInt("duration", 0);
	}

	public int getRiddleId() {
		// 0 when the script gives no riddle_id.
		return json.optInt("riddle_id");
	}

	public int getCircuitId() {
		return json.optInt("circuit_id");
	}

	/** Size of a check mark, in dp. */
	public int getWidth() {
		// 48 when the script gives none.
		return json.optInt("width", 48);
	}

	public int getHeight() {
		return json.optInt("height", 48);
	}

	/** null when the script gives no text. */
	public String getText() {
		// has() tells an absent key from a present one, so a present but empty text is returned as
		// a string.
		return json.has("text") ? json.optString("text") : null;
	}

	public boolean isScaleTypeCrop() {
		// Compared ignoring case; false when scale_type is absent.
		return json.optString("scale_type").equalsIgnoreCase("CROP");
	}

	public boolean isScaleTypeFit() {
		return json.optString("scale_type").equalsIgnoreCase("FIT");
	}

	/** Image, sound or video file of the circuit. */
	public String getAsset() {
		return json.optString("asset");
	}

	public int getShowIcons() {
		// 1 when absent.
		return json.optInt("show_icons", 1);
	}

	public int getUserInteractions() {
		return json.optInt("user_interactions", 1);
	}
}
