package com.oblavan.base.gamelogic;

import android.content.Context;
import android.content.SharedPreferences;

import com.oblavan.base.ActivityReceiver;
import com.oblavan.base.Settings;
import com.oblavan.base.data.BagObject;

import java.util.ArrayList;

/**
 * The contents of list objects (type 28): for each list, the ids of the objects the player put in
 * it, in order, kept in the "dynamiclists" preferences under "<circuit id>_<list id>". Only objects
 * the player owns are shown.
 */
public class DynamicListManager {
	private static final DynamicListManager INSTANCE = new DynamicListManager();

	private DynamicListManager() {}

	public static DynamicListManager getInstance() {
		return INSTANCE;
	}

	SharedPreferences prefs() {
		return Settings.getInstance().applicationContext.getSharedPreferences("dynamiclists", Context.MODE_PRIVATE);
	}

	ArrayList<Integer> getIds(BagObject list) {
		ArrayList<Integer> ids = new ArrayList<Integer>();
		// An empty or missing value splits to [""], which is skipped, so the list comes back
		// empty. For example, "12,5,7" gives [12, 5, 7].
		for (String s : prefs().getString(list.circuit.ID + "_" + list.ID, "").split(",")) {
			if (s.length() > 0) ids.add(Integer.parseInt(s));
		}
		return ids;
	}

	void setIds(BagObject list, ArrayList<Integer> ids, boolean ui) {
		StringBuilder value = new StringBuilder();
		for (Integer id : ids) {
			// The ids are joined with commas and no trailing comma. An empty list is stored as "".
			if (value.length() > 0) value.append(',');
			value.append(id);
		}
		// commit() writes before returning, so the OBJECTS_CHANGED event below is fired only after
		// the new ids are readable.
		prefs().edit().putString(list.circuit.ID + "_" + list.ID, value.toString()).commit();
		if (ui) ActivityReceiver.fireEvent(ActivityReceiver.OBJECTS_CHANGED_INTENT);
	}

	public ArrayList<BagObject> getListObjects(BagObject list) {
		ArrayList<BagObject> objects = new ArrayList<BagObject>();
		for (Integer id : getIds(list)) {
			BagObject o = list.circuit.controller.getObjectWithId(id);
			// Ids with no matching object in the circuit are skipped, not removed from the stored
			// list.
			if (o != null) objects.add(o);
		}
		return objects;
	}

	/**
	 * Returns false when the object was already in the list. ui: tell the views that objects
	 * changed.
	 */
	public boolean addObjectToList(BagObject object, BagObject list, boolean ui) {
		ArrayList<Integer> ids = getIds(list);
		if (ids.contains(object.ID)) return false;
		ids.add(object.ID);
		setIds(list, ids, ui);
		return true;
	}

	public boolean removeObjectFromList(BagObject object, BagObject list, boolean ui) {
		ArrayList<Integer> ids = getIds(list);
		// Integer.valueOf makes this remove(Object). A plain int would call remove(index) and drop
		// the wrong entry.
		if (!ids.remove(Integer.valueOf(object.ID))) return false;
		setIds(list, ids, ui);
		return true;
	}

	public void toggleObject(BagObject object, BagObject list) {
		// Removes the object if it is present, otherwise adds it. Either way the views are told
		// that objects changed.
		if (!removeObjectFromList(object, list, true)) addObjectToList(object, list, true);
	}

	/**
	 * The titles of the list's objects, joined with separator, for sharing.
	 */
	public String exportList(BagObject list, String separator) {
		StringBuilder text = new StringBuilder();
		for (BagObject o : getListObjects(list)) {
			// The separator goes only between titles. An empty list gives "".
			if (text.length() > 0) text.append(separator);
			text.append(o.title);
		}
		return text.toString();
	}

	/**
	 * Empties every list of a circuit, for a restart.
	 */
	public void clearLists(int circuitId) {
		SharedPreferences.Editor edit = prefs().edit();
		for (String key : prefs().getAll().keySet()) {
			// The "_" in the prefix keeps circuit 1 from also clearing the lists of circuit 12
			// ("12_3").
			if (key.startsWith(circuitId + "_")) edit.remove(key);
		}
		edit.commit();
	}
}
