package com.oblavan.furetutils;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * View tree helpers.
 */
public class ViewUtils {

	/** Every view under group (depth first) whose tag equals tag. */
	public static ArrayList<View> getViewsByTag(ViewGroup group, String tag) {
		ArrayList<View> views = new ArrayList<View>();
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			// Called on tag, because a child's tag may be null. Only an equal String matches.
			if (tag.equals(child.getTag())) views.add(child);
			// A group is checked itself before its children.
			if (child instanceof ViewGroup) views.addAll(getViewsByTag((ViewGroup) child, tag));
		}
		return views;
	}
}
