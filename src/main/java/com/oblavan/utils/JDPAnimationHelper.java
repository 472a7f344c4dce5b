package com.oblavan.utils;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;

import com.oblavan.base.Settings;
import com.oblavan.base.data.Circuit;

/**
 * Reads a looping animation from a ".anim" text file: one frame a line, "image duration_ms".
 * With a circuit the file and its images are files of that game; without one the file is an
 * asset and the images are drawables of the app.
 */
public class JDPAnimationHelper {

	/**
	 * Each frame line such as "flame1 120" adds image flame1 for 120 ms. Blank lines and one-word
	 * lines are skipped. Words after the duration are ignored.
	 */
	public static AnimationDrawable getCircuitAnimation(Circuit circuit, String name) {
		String text = circuit != null ? Settings.getInstance().getCircuitTextFile(circuit, name) : Settings.getInstance().getAssetTextFile(name);
		AnimationDrawable animation = new AnimationDrawable();
		animation.setOneShot(false);
		for (String line : text.split("\n")) {
			String[] parts = line.trim().split("\\s+");
			if (parts.length < 2)
				continue;
			Drawable frame = circuit != null ? Settings.getInstance().getCircuitDrawable(circuit, parts[0]) : Settings.getDrawable(parts[0]);
			// A duration that is not a whole number throws NumberFormatException, and no animation
			// is returned.
			animation.addFrame(frame, Integer.parseInt(parts[1]));
		}
		// The callers scale the marker from these bounds.
		animation.setBounds(0, 0, animation.getIntrinsicWidth(), animation.getIntrinsicHeight());
		return animation;
	}
}
