/*
 * Hosts a BagFragment as the whole content view and records itself in PlayingManager while alive.
 * When it is destroyed it clears that record, but only if the record still points here. Key
 * presses and options-menu requests are passed to the engine activity. When a circuit download
 * finishes, it announces the library change, launches the game for that circuit and closes the
 * engine activity that was open before.
 */
package com.oblavan.base;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.oblavan.base.data.BagObject;
import com.oblavan.base.data.Circuit;
import com.oblavan.base.network.CircuitDownloader;

public class BagActivity extends JDPActivity implements CircuitDownloader.ResultCircuit{
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		fragment = new BagFragment();
		addFragment(android.R.id.content, fragment, "");
		
		PlayingManager.getInstance().bagActivity = this;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The check keeps a newer BagActivity, already registered, from being unregistered by an
		// older one.
		if (PlayingManager.getInstance().bagActivity == this) {
			PlayingManager.getInstance().bagActivity = null;
		}
	}

	@Override
	public void resultCircuit(Circuit circuit) {
		// A null result ends the download callback with no effect.
		if (circuit != null) {
			Intent intent = new Intent();
			intent.setAction(ActivityReceiver.LIBRARY_CHANGED_INTENT);
			sendBroadcast(intent);
			// The engine activity is read before launchGame, so the one finished below is the one
			// that existed before the launch.
			EngineActivity ae = PlayingManager.getInstance().engineActivity;
			PlayingManager.getInstance().launchGame(circuit.ID,null,false);
			if (ae != null) {
				ae.finish();
			}
		}
	}
	
	public void showObjectFromRoot(BagObject o, boolean animated) {
		getEngineFlipperFragment().root(false);
		getEngineFlipperFragment().showObject(o, animated);
	}
	
	
	/**
	 * Returns false, meaning unhandled, when no engine activity exists.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (PlayingManager.getInstance().engineActivity == null) {
			return false;
		}
		return PlayingManager.getInstance().engineActivity.onKeyDown(keyCode, event);
	}

	@Override
	public void openOptionsMenu() {
		// Delegates to the engine activity; with none, no menu is opened.
		EngineActivity ae = PlayingManager.getInstance().engineActivity;
		if (ae != null) {
			ae.openOptionsMenu();
		}
	}
}
