package com.oblavan.argame.engine;

import java.util.ArrayList;

/**
 * An action started by an event, with the events to start when it ends.
 */
public class ActionInstanceDef {
	final ActionDef def;
	final ArrayList<String> endEvents;
	/**
	 * Set once by Core.end. A display action with no duration stays in running with ended true.
	 */
	boolean ended = false;
	/** Uptime at which its zone was first seen, -1 before. */
	long seenAt = -1;

	ActionInstanceDef(ActionDef def, ArrayList<String> endEvents) {
		this.def = def;
		this.endEvents = endEvents;
	}

	public ActionDef getActionDef() {
		return def;
	}

	/** null for an action on no zone. */
	public ZoneDef getZoneDef() {
		return def.zone;
	}

	public String getActionId() {
		return def.id;
	}

	/** The images the action shows: its asset for display actions, nothing otherwise. */
	public ArrayList<String> getTexturesToDisplay() {
		// A new list on each call, so callers may change it.
		ArrayList<String> r = new ArrayList<String>();
		if (def.isDisplay())
			r.add(def.getAsset());
		return r;
	}
}
