package com.oblavan.argame.engine;

import android.os.SystemClock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * The AR game's script engine. A script is JSON:
 * "zones" [{id, target_index, rect{tlx,tly,brx,bry}}], "actions" [{id, type, zone_id, asset, text, ...}] (see
 * ActionDef) and "events" [{id, trigger, zone_id, min_points, start_actions}]. An event starts once: trigger "AUTO"
 * when its zone (if any) is seen, "TAP" when its zone is tapped, any event when the points reach its min_points, or
 * when an ended action names it. start_actions holds action ids or {action_id, end_events [event ids]}.
 * The saved game is the script with a "state" object added (exportToJsonString).
 */
public class Core {
	/** Whether the renderer shows the play and pause symbols over videos. */
	public final boolean displaySymbol;

	/**
	 * Kept to rebuild the saved game in exportToJsonString.
	 */
	private final JSONObject script;
	/**
	 * LinkedHashMaps keep script order, which getTextures and update follow. A repeated id keeps
	 * its first position but takes the later value.
	 */
	private final LinkedHashMap<String, ZoneDef> zones = new LinkedHashMap<String, ZoneDef>();
	private final LinkedHashMap<String, ActionDef> actions = new LinkedHashMap<String, ActionDef>();
	private final LinkedHashMap<String, JSONObject> events = new LinkedHashMap<String, JSONObject>();
	/**
	 * Ids of events already started. An event starts at most once, and this set is saved with the
	 * game.
	 */
	private final HashSet<String> fired = new HashSet<String>();
	/** Started actions that have not gone, by action id. */
	private final LinkedHashMap<String, ActionInstanceDef> running = new LinkedHashMap<String, ActionInstanceDef>();
	/** Started since the last update, for the renderer to show or play. */
	private final ArrayList<ActionInstanceDef> started = new ArrayList<ActionInstanceDef>();
	private int over = 0;
	private int points = 0;

	public Core(String json, boolean displaySymbol) {
		this.displaySymbol = displaySymbol;
		try {
			script = new JSONObject(json);
			JSONArray a = script.optJSONArray("zones");
			for (int i = 0; a != null && i < a.length(); i++) {
				ZoneDef z = new ZoneDef(a.getJSONObject(i));
				zones.put(z.id, z);
			}
			a = script.optJSONArray("actions");
			for (int i = 0; a != null && i < a.length(); i++) {
				JSONObject o = a.getJSONObject(i);
				// The zone is looked up now, so the zones must be read before the actions.
				actions.put(o.optString("id"), new ActionDef(o, zones.get(o.optString("zone_id"))));
			}
			a = script.optJSONArray("events");
			for (int i = 0; a != null && i < a.length(); i++)
				events.put(a.getJSONObject(i).optString("id"), a.getJSONObject(i));
			JSONObject state = script.optJSONObject("state");
			// Read last, because running entries are looked up by action id.
			if (state != null)
				importState(state);
		} catch (JSONException e) {
			// Callers see an unchecked IllegalArgumentException instead of JSONException.
			throw new IllegalArgumentException("Bad AR script: " + e.getMessage(), e);
		}
	}

	/** Restored actions are shown or played again, except challenges, which still wait for their riddle. */
	private void importState(JSONObject state) throws JSONException {
		over = state.optInt("over");
		points = state.optInt("points");
		JSONArray a = state.optJSONArray("fired");
		for (int i = 0; a != null && i < a.length(); i++)
			fired.add(a.getString(i));
		a = state.optJSONArray("running");
		for (int i = 0; a != null && i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			ActionDef d = actions.get(o.optString("action_id"));
			if (d == null)
				continue;
			ActionInstanceDef r = new ActionInstanceDef(d, strings(o.optJSONArray("end_events")));
			// seenAt is not saved, so a restored display action times its duration again from its
			// next sighting.
			r.ended = o.optBoolean("ended");
			running.put(d.id, r);
			if (!d.type.equals("CHALLENGE"))
				started.add(r);
		}
	}

	public String exportToJsonString() throws JSONException {
		// The script is copied through toString, so putting "state" does not change it. A "state"
		// already in the script is replaced.
		JSONObject s = new JSONObject(script.toString());
		JSONObject state = new JSONObject();
		state.put("over", over);
		state.put("points", points);
		state.put("fired", new JSONArray(fired));
		JSONArray r = new JSONArray();
		for (ActionInstanceDef a : running.values())
			r.put(new JSONObject().put("action_id", a.def.id).put("end_events", new JSONArray(a.endEvents)).put("ended", a.ended));
		state.put("running", r);
		s.put("state", state);
		return s.toString();
	}

	/** 0 while the game runs, 1 once won, -1 once lost. */
	public int getOver() {
		return over;
	}

	/** The images drawn on targets, in script order; the renderer's textures follow this order. */
	public ArrayList<String> getTextures() {
		ArrayList<String> r = new ArrayList<String>();
		for (ActionDef d : actions.values())
			if (d.type.equals("IMAGE") && !r.contains(d.getAsset()))
				r.add(d.getAsset());
		return r;
	}

	/** The running instance of an action, or null. */
	public ActionInstanceDef getActionInstanceDef(String actionId) {
		return running.get(actionId);
	}

	public ArrayList<ActionInstanceDef> getRunning() {
		// A copy, so callers and update can end actions while they loop, and end removes them from
		// running.
		return new ArrayList<ActionInstanceDef>(running.values());
	}

	/** The challenges waiting for their riddle to be played. */
	public ArrayList<ActionInstanceDef> getRiddleActionInstanceDefList() {
		ArrayList<ActionInstanceDef> r = new ArrayList<ActionInstanceDef>();
		for (ActionInstanceDef a : running.values())
			if (a.def.type.equals("CHALLENGE"))
				r.add(a);
		return r;
	}

	/** A challenge's riddle was played: its points are added and the challenge ends. */
	public void pointsExecuteAndEndEvent(ActionInstanceDef a, int addedPoints) {
		// Events whose min_points is now reached start on the next update, not here.
		points += addedPoints;
		end(a);
	}

	/** The sound or video of an action is over. */
	public void doneWaitEnd(ActionInstanceDef a) {
		end(a);
	}

	/**
	 * One frame: starts the events that are due and ends the display actions that were seen long enough.
	 * Returns the actions started since the last call.
	 */
	public ArrayList<ActionInstanceDef> update(Set<Integer> seenTargets) {
		// Uptime does not count deep sleep, so display durations are measured in awake time.
		long now = SystemClock.uptimeMillis();
		for (JSONObject e : events.values()) {
			// An AUTO event with no zone starts on the first update.
			if (e.optString("trigger").equals("AUTO") && isSeen(zone(e), seenTargets))
				fire(e.optString("id"));
			// Any event with min_points starts on this test, whatever its trigger.
			if (e.has("min_points") && points >= e.optInt("min_points"))
				fire(e.optString("id"));
		}
		for (ActionInstanceDef a : getRunning()) {
			if (a.ended || !a.def.isDisplay())
				continue;
			// Set only once. Losing the target later does not reset it, so the duration counts
			// from the first sighting.
			if (a.seenAt < 0 && isSeen(a.def.zone, seenTargets))
				a.seenAt = now;
			// For example, duration 3 and first seen at 10000 ms: the action ends on the first
			// frame at or after 13000. Duration 0 ends it on the frame it is first seen.
			if (a.seenAt >= 0 && now - a.seenAt >= a.def.getDuration() * 1000L)
				end(a);
		}
		// Includes actions started during this call. Clearing the list returns each started action
		// only once.
		ArrayList<ActionInstanceDef> r = new ArrayList<ActionInstanceDef>(started);
		started.clear();
		return r;
	}

	/** A tap at (x, y), in fractions of target targetIndex. */
	public void tap(int targetIndex, float x, float y) {
		for (JSONObject e : events.values()) {
			ZoneDef z = zone(e);
			// Only TAP events on a zone of the tapped target match. Edges count as inside.
			if (e.optString("trigger").equals("TAP") && z != null && z.target_index == targetIndex && z.contains(x, y))
				fire(e.optString("id"));
		}
	}

	private ZoneDef zone(JSONObject event) {
		return zones.get(event.optString("zone_id"));
	}

	private static boolean isSeen(ZoneDef z, Set<Integer> seenTargets) {
		return z == null || seenTargets.contains(z.target_index);
	}

	private void fire(String eventId) {
		JSONObject e = events.get(eventId);
		// fired.add comes last, so an unknown id, or any event once the game is over, is never
		// marked fired.
		if (e == null || over != 0 || !fired.add(eventId))
			return;
		JSONArray a = e.optJSONArray("start_actions");
		for (int i = 0; a != null && i < a.length(); i++) {
			Object o = a.opt(i);
			if (o instanceof JSONObject)
				start(((JSONObject) o).optString("action_id"), strings(((JSONObject) o).optJSONArray("end_events")));
			else
				start(String.valueOf(o), new ArrayList<String>());
		}
	}

	private void start(String actionId, ArrayList<String> endEvents) {
		ActionDef d = actions.get(actionId);
		if (d == null || over != 0)
			return;
		ActionInstanceDef a = new ActionInstanceDef(d, endEvents);
		// Starting an action again replaces its running instance. The check in end keeps the old
		// instance from removing the new one.
		running.put(d.id, a);
		started.add(a);
		// WIN and LOSE are still added to started, so the renderer gets them. Later starts in the
		// same event are skipped because over is now set.
		if (d.type.equals("WIN"))
			over = 1;
		else if (d.type.equals("LOSE"))
			over = -1;
		if (!d.isDisplay() && !d.isWaiting())
			end(a);
	}

	/** Starts its end events; it goes unless it is a display action kept shown (no duration). */
	private void end(ActionInstanceDef a) {
		if (a.ended)
			return;
		a.ended = true;
		if ((!a.def.isDisplay() || a.def.getDuration() > 0) && running.get(a.def.id) == a)
			running.remove(a.def.id);
		// May recurse through fire, start and end. The fired set stops cycles.
		for (String e : a.endEvents)
			fire(e);
	}

	private static ArrayList<String> strings(JSONArray a) {
		ArrayList<String> r = new ArrayList<String>();
		for (int i = 0; a != null && i < a.length(); i++)
			r.add(a.optString(i));
		return r;
	}
}
