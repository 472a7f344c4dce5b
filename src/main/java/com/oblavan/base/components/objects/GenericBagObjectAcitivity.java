/*
 * Looks up a bag object of the played circuit by ID and opens it in a new flipper activity started
 * from the top activity. The lookup tries the controller's objects first, then its XML objects,
 * and an unknown ID does nothing. The object's own controller builds the view only when the
 * activity asks for it.
 */
package com.oblavan.base.components.objects;

import android.app.Activity;
import android.view.View;

import com.oblavan.base.GenericFlipperActivity;
import com.oblavan.base.PlayingManager;
import com.oblavan.base.Settings;
import com.oblavan.base.data.BagObject;

/**
 * Shows a bag object in an activity of its own, for places that have no bag flipper.
 */
public class GenericBagObjectAcitivity extends GenericFlipperActivity {

	public static void launchBagObject(final int objectID) {
		BagObject found = PlayingManager.getInstance().playedCircuit.controller.getObjectWithId(objectID);
		if (found == null)
			found = PlayingManager.getInstance().playedCircuit.controller.getXmlObjectWithId(objectID);
		if (found == null)
			return;
		final BagObject object = found;
		start(Settings.getInstance().topActivity(), GenericBagObjectAcitivity.class, new ViewCreator() {
			@Override
			public View createView(Activity activity) {
				return object.controller.launchActivityOrGetViewToPush(activity, true, true);
			}
		});
	}
}
