package com.oblavan.base.lifework;

import android.content.Context;
import android.content.SharedPreferences;

import com.oblavan.base.Settings;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The lifework member this device is connected as: the JSON the server sends ({"id":..,
 * "profiles":[ids]}), kept in the "lifework" preferences. Riddles and objects can be limited to
 * some member profiles.
 */
public class JDPLifeworkManager {
	/**
	 * Created when the class is first loaded, and the constructor reads preferences, so Settings
	 * must already hold the application context by then.
	 */
	private static final JDPLifeworkManager INSTANCE = new JDPLifeworkManager();

	JSONObject member;

	private JDPLifeworkManager() {
		try {
			String stored = prefs().getString("member", null);
			// Unreadable stored JSON leaves member null, so the device counts as not connected.
			if (stored != null) member = new JSONObject(stored);
		} catch (Exception e) {
		}
	}

	public static JDPLifeworkManager getInstance() {
		return INSTANCE;
	}

	SharedPreferences prefs() {
		return Settings.getInstance().applicationContext.getSharedPreferences("lifework", Context.MODE_PRIVATE);
	}

	public boolean isConnected() {
		return member != null;
	}

	/**
	 * -1 when not connected.
	 */
	public int memberId() {
		// Also -1 when the stored member has no "id".
		return member == null ? -1 : member.optInt("id", -1);
	}

	public void updateMember(JSONObject member) {
		this.member = member;
		// commit() writes synchronously, so the member is still there on the next start.
		prefs().edit().putString("member", member.toString()).commit();
	}

	/**
	 * True when the member has, in every AND group, at least one of the group's OR profiles.
	 */
	public boolean matchesAndOrProfilesArray(ArrayList<ArrayList<Integer>> andOrProfiles) {
		ArrayList<Integer> profiles = new ArrayList<Integer>();
		// When not connected, the profile list is empty. The method then returns false unless
		// andOrProfiles is empty.
		JSONArray array = member == null ? null : member.optJSONArray("profiles");
		for (int i = 0; array != null && i < array.length(); i++) {
			profiles.add(array.optInt(i));
		}
		// An empty outer list matches. An empty OR group never matches. For example, [[1,2],[5]]
		// matches profiles [2,5] but not [2].
		for (ArrayList<Integer> orProfiles : andOrProfiles) {
			boolean found = false;
			for (Integer profile : orProfiles) {
				if (profiles.contains(profile)) found = true;
			}
			if (!found) return false;
		}
		return true;
	}
}
