/*
 * Shows a scrolling list of bag objects over the played circuit's background and opens the one the
 * player taps. The constructor builds the ListView, sends its item clicks to open(), and fills it
 * through updateUI(). updateUI() can be called again after the object list changes, because each
 * call builds a fresh adapter over the same list. open() asks Misc for the current flipper: an
 * engine flipper shows the object itself, and anything else falls back to pushing the object by
 * its ID.
 */
package com.oblavan.base.components.objects;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.oblavan.base.EngineFlipperFragment;
import com.oblavan.base.FlipperFragment;
import com.oblavan.base.PlayingManager;
import com.oblavan.base.data.BagObject;
import com.oblavan.utils.Misc;

import java.util.ArrayList;

/**
 * A list of bag objects, one BagObjectRowView each; a tap opens the object.
 */
public class BagObjectsView extends LinearLayout {
	public ListView bagListView;
	/**
	 * The adapter built in updateUI reads this list, so changes to it show up once updateUI runs
	 * again.
	 */
	ArrayList<BagObject> objects;

	public BagObjectsView(Context context, ArrayList<BagObject> objects) {
		super(context);
		this.objects = objects;
		setOrientation(VERTICAL);
		// The background is set only while a circuit is being played; otherwise the layout keeps
		// its default.
		if (PlayingManager.getInstance().playedCircuit != null)
			setBackgroundDrawable(PlayingManager.getInstance().getBackgroundScreen0());
		bagListView = new ListView(context);
		// A transparent cache hint keeps the background visible behind the rows while the list
		// scrolls.
		bagListView.setCacheColorHint(Color.TRANSPARENT);
		bagListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				open((BagObject)parent.getItemAtPosition(position));
			}
		});
		addView(bagListView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		updateUI();
	}

	/**
	 * In the engine the object is shown in the current flipper; elsewhere Misc finds a place.
	 */
	protected void open(BagObject object) {
		FlipperFragment fragment = Misc.getFlipperFragemnt(getContext());
		if (fragment instanceof EngineFlipperFragment)
			((EngineFlipperFragment)fragment).showObject(object, true);
		else
			Misc.pushObject(object.ID, getContext());
	}

	/**
	 * Rebuilds the rows, keeping the scroll.
	 */
	public void updateUI() {
		// Setting a new adapter sends the list back to the top, so the first visible row is read
		// first and restored afterwards. For example, row 12 stays at the top after a rebuild.
		int first = bagListView.getFirstVisiblePosition();
		// Resource id 0 is never inflated, because getView is overridden and builds its own rows.
		bagListView.setAdapter(new ArrayAdapter<BagObject>(getContext(), 0, objects) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A recycled view is reused only when it is a BagObjectRowView; any other view is
				// replaced by a new row.
				BagObjectRowView row = (convertView instanceof BagObjectRowView) ? (BagObjectRowView)convertView : new BagObjectRowView(getContext(), null);
				row.setObject(getItem(position));
				return row;
			}
		});
		bagListView.setSelection(first);
	}
}
