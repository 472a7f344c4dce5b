package com.oblavan.base.components.riddles;

import com.oblavan.base.gamelogic.PointID;
import com.oblavan.furetutils.CircuitFileManager;
import com.oblavan.furetutils.Point2D;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rules of a "tap the right spots" picture, a flat image or a panorama, read from the answer's JSON:
 * {"background": "picture.jpg" or {panorama definition}, "maxwins": n, "maxfails": n,
 *  "zones": [{"x": .1, "y": .2, "w": .1, "h": .1, "type": "ok|ko|inactive", "points": n, "message": ".."}],
 *  "outside": {"type": "ko|inactive", "points": n, "message": ".."}}
 * Positions are fractions (0..1) of the picture's width and height. maxwins defaults to the number
 * of "ok" zones, maxfails to 0 (no limit); a tap outside the zones is "ko" unless said otherwise.
 * The state keeps the green (found) and red (wrong) taps.
 */
public class ClickableImageController {

	public interface ClickableImageDelegate {
		boolean tappedZoneOKFirstTime(int zoneIndex, Zone zone, Point2D point);
		void retappedSameZoneOK(int zoneIndex, Zone zone, Point2D point);
		boolean tappedZoneKO(int zoneIndex, Zone zone, Point2D point);
		void tappedZoneINACTIVE(int zoneIndex, Zone zone, Point2D point);
		void updateMarks();
	}

	public static class Zone {
		public static final int OK = 0, KO = 1, INACTIVE = 2;
		public int type;
		public double x, y, w, h;
		public int addPointsWhenTapped;
		public String showMessageWhenTapped;

		Zone(JSONObject o, int defaultType) {
			String t = o.optString("type", "");
			// A missing or unknown type takes the default: OK for listed zones, KO for the outside
			// zone.
			type = t.equalsIgnoreCase("ok") ? OK : t.equalsIgnoreCase("ko") ? KO : t.equalsIgnoreCase("inactive") ? INACTIVE : defaultType;
			x = o.optDouble("x", 0);
			y = o.optDouble("y", 0);
			w = o.optDouble("w", 0);
			h = o.optDouble("h", 0);
			addPointsWhenTapped = o.optInt("points", 0);
			showMessageWhenTapped = o.has("message") ? o.optString("message") : null;
		}

		boolean contains(double px, double py) {
			// Edges count as inside, so a zone with zero width and height still contains its own
			// corner point.
			return px >= x && px <= x + w && py >= y && py <= y + h;
		}
	}

	public int maxwins;
	public int maxfails;
	public ArrayList<PointID> greenPositions = new ArrayList<>();
	public ArrayList<PointID> redPositions = new ArrayList<>();
	/**
	 * Order matters: zoneIndexAt returns the first zone containing a point, so overlaps go to the
	 * earlier zone.
	 */
	ArrayList<Zone> zones = new ArrayList<>();
	Zone outside;
	Object background;

	public ClickableImageController(String json, String state, CircuitFileManager files) {
		JSONObject o;
		try {
			o = new JSONObject(json);
		} catch (JSONException e) {
			// Unreadable JSON plays as an empty game: no zones, maxwins 0, maxfails 0, and every
			// tap is an outside KO.
			e.printStackTrace();
			o = new JSONObject();
		}
		Object bg = o.opt("background");
		// A String background is the picture's file name. Anything else, such as a panorama
		// object, is kept as it is.
		background = (bg instanceof String) ? files.getFile((String)bg) : bg;
		JSONArray arr = o.optJSONArray("zones");
		int oks = 0;
		for (int i = 0; arr != null && i < arr.length(); i++) {
			Zone z = new Zone(arr.optJSONObject(i), Zone.OK);
			zones.add(z);
			if (z.type == Zone.OK)
				oks++;
		}
		outside = new Zone(o.optJSONObject("outside") != null ? o.optJSONObject("outside") : new JSONObject(), Zone.KO);
		// Example: three "ok" zones with no "maxwins" give maxwins 3.
		maxwins = o.optInt("maxwins", oks);
		maxfails = o.optInt("maxfails", 0);
		importState(state);
	}

	/**
	 * The panorama definition (a JSONObject), or the picture's File for a flat image.
	 */
	public Object getBackground() {
		return background;
	}

	public boolean isPanorama() {
		return background instanceof JSONObject;
	}

	public boolean isSimpleImage() {
		return background instanceof java.io.File;
	}

	protected int zoneIndexAt(double x, double y) {
		for (int i = 0; i < zones.size(); i++)
			if (zones.get(i).contains(x, y))
				return i;
		return -1;
	}

	/**
	 * The zone is found again from each saved tap position, so green marks restored from the state
	 * count too.
	 */
	protected boolean isFound(int zoneIndex) {
		for (PointID p : greenPositions)
			if (zoneIndexAt(p.x, p.y) == zoneIndex)
				return true;
		return false;
	}

	/**
	 * Finds the zone under the tap and tells the delegate; the tap is kept as a green or red mark
	 * when the delegate accepts it.
	 */
	public void tapDetected(Point2D point, ClickableImageDelegate delegate) {
		int i = zoneIndexAt(point.x, point.y);
		// Index -1 stands for the outside zone and is passed to the delegate as is.
		Zone zone = (i >= 0) ? zones.get(i) : outside;
		if (zone.type == Zone.OK) {
			if (isFound(i))
				delegate.retappedSameZoneOK(i, zone, point);
			else if (delegate.tappedZoneOKFirstTime(i, zone, point))
				greenPositions.add(new PointID(i, point.x, point.y));
		} else if (zone.type == Zone.KO) {
			if (delegate.tappedZoneKO(i, zone, point))
				redPositions.add(new PointID(i, point.x, point.y));
		} else
			delegate.tappedZoneINACTIVE(i, zone, point);
		// Called after every tap, whether or not a mark was kept.
		delegate.updateMarks();
	}

	/**
	 * "x,y;x,y|x,y": the green taps, then the red ones.
	 */
	public String exportState() {
		// Example: "0.1,0.2;0.3,0.4|0.5,0.5". With no taps at all the result is "|".
		return positionsString(greenPositions) + "|" + positionsString(redPositions);
	}

	private static String positionsString(ArrayList<PointID> positions) {
		StringBuilder sb = new StringBuilder();
		for (PointID p : positions) {
			if (sb.length() > 0)
				sb.append(';');
			sb.append(p.x).append(',').append(p.y);
		}
		return sb.toString();
	}

	protected void importState(String state) {
		if (state == null)
			return;
		// A limit of -1 keeps an empty trailing part, so "x,y|" still yields the red list. Parts
		// beyond the second are ignored.
		String[] parts = state.split("\\|", -1);
		for (int k = 0; k < parts.length && k < 2; k++) {
			for (String pos : parts[k].split(";")) {
				String[] xy = pos.split(",");
				// Malformed pairs are skipped silently. The zone index is recomputed from the
				// position, not stored.
				if (xy.length != 2)
					continue;
				try {
					double x = Double.parseDouble(xy[0]), y = Double.parseDouble(xy[1]);
					(k == 0 ? greenPositions : redPositions).add(new PointID(zoneIndexAt(x, y), x, y));
				} catch (NumberFormatException e) {
				}
			}
		}
	}
}
