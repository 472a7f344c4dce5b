package com.oblavan.base.components;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.oblavan.base.Settings;
import com.oblavan.base.data.BagObject;
import com.oblavan.base.data.Circuit;
import com.oblavan.furetutils.MeasureUtils;
import com.oblavan.utils.Debug;

import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * Builds images out of pieces. Wide backgrounds span the screen width: the left and right pieces
 * keep their width at the ends and the middle piece is stretched between them (list cells: the
 * circuit's list_background_left/list_background/list_background_right images; nav bar: its
 * nav_left/nav_middle/nav_right images). Also the picture of a reassembled-image object.
 */
public class ReassembledImageFactory {
	private static final ReassembledImageFactory INSTANCE = new ReassembledImageFactory();

	private ReassembledImageFactory() {}

	public static ReassembledImageFactory getInstance() {
		return INSTANCE;
	}

	/**
	 * The app's default row (jdp_defaultbackgroundrow) when there is no circuit or it has no
	 * pieces.
	 */
	public Bitmap getListCellBackgroundImage(Circuit circuit) {
		Bitmap bitmap = circuit == null ? null : assemble(circuit, circuit.listBackgroundLeftImage, circuit.backgroundImageRow, circuit.listBackgroundRightImage);
		return bitmap != null ? bitmap : Settings.getBitmapOrNull("jdp_defaultbackgroundrow");
	}

	public Bitmap getListCircuitCellBackgroundImage(Circuit circuit) {
		return getListCellBackgroundImage(circuit);
	}

	/**
	 * null when there is no circuit or it has no nav bar pieces.
	 */
	public Bitmap getNavBarBackgroundImage(Circuit circuit) {
		return circuit == null ? null : assemble(circuit, circuit.navLeftImage, circuit.navMiddleImage, circuit.navRightImage);
	}

	Bitmap assemble(Circuit circuit, String left, String middle, String right) {
		// A missing or undecodable piece is left out; with all three missing the result is null.
		Bitmap l = load(circuit, left), m = load(circuit, middle), r = load(circuit, right);
		if (l == null && m == null && r == null) return null;
		int lw = l == null ? 0 : l.getWidth(), rw = r == null ? 0 : r.getWidth();
		// The tallest piece sets the height; shorter pieces are stretched to it.
		int height = Math.max(l == null ? 0 : l.getHeight(), Math.max(m == null ? 0 : m.getHeight(), r == null ? 0 : r.getHeight()));
		// At least the screen width. Example: screen 1080, left 40, middle 10, right 40 gives 1080
		// wide, the middle stretched from 40 to 1040.
		int width = Math.max(MeasureUtils.getDeviceWidth(), lw + rw + (m == null ? 0 : m.getWidth()));
		Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		if (m != null) canvas.drawBitmap(m, null, new Rect(lw, 0, width - rw, height), null);
		if (l != null) canvas.drawBitmap(l, null, new Rect(0, 0, lw, height), null);
		if (r != null) canvas.drawBitmap(r, null, new Rect(width - rw, 0, width, height), null);
		return out;
	}

	static Bitmap load(Circuit circuit, String name) {
		if (name == null || name.length() == 0) return null;
		// Names are files of the circuit; decodeFile gives null for a missing or unreadable file.
		return BitmapFactory.decodeFile(Settings.getInstance().getFilesDirectory(circuit, name).getPath());
	}

	/**
	 * A reassembled image (type 22): its images (asset "a.png#b.png#...") are layers drawn over
	 * each other, layer i only once the player owns object i of object_ids ("12|13|..."; a missing
	 * or empty id means always). Saved as files/reassembled<ID>.png; returns that name, relative to
	 * the circuit's files like any asset.
	 */
	public static String getReassembledImageUrl(BagObject object) {
		String[] ids = object.objectIds == null ? new String[0] : object.objectIds.split("\\|");
		ArrayList<String> layers = object.controller.getAssets();
		Bitmap out = null;
		Canvas canvas = null;
		for (int i = 0; i < layers.size(); i++) {
			// Example: object_ids "12||13" with four layers: layer 0 needs object 12, layer 1 is
			// always drawn, layer 2 needs 13, and layer 3 is past the ids so always drawn.
			if (i < ids.length && ids[i].length() > 0 && object.circuit.controller.getObjectWithId(Integer.parseInt(ids[i])) == null) continue;
			Bitmap layer = load(object.circuit, layers.get(i));
			if (layer == null) continue;
			if (out == null) {
				// The first drawn layer sets the output size; later layers are scaled to fit it.
				out = Bitmap.createBitmap(layer.getWidth(), layer.getHeight(), Bitmap.Config.ARGB_8888);
				canvas = new Canvas(out);
			}
			canvas.drawBitmap(layer, null, new Rect(0, 0, out.getWidth(), out.getHeight()), null);
		}
		// With no layer drawn, the object's own asset is used.
		if (out == null) return object.asset;
		String name = "reassembled" + object.ID + ".png";
		try {
			FileOutputStream f = new FileOutputStream(Settings.getInstance().getFilesDirectory(object.circuit, name));
			out.compress(Bitmap.CompressFormat.PNG, 100, f);
			f.close();
		} catch (Exception e) {
			Debug.error("JDP_FILE", "e=" + e);
		}
		return name;
	}
}
