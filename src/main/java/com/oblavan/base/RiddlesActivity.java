/*
 * Hosts a RiddlesFragment and registers itself in PlayingManager while alive. Key presses and the
 * options menu are forwarded to the engine activity, and ignored when there is none. When a
 * circuit arrives, library listeners are notified, the circuit is launched and the previous engine
 * activity is finished.
 */
package com.oblavan.base;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.oblavan.base.data.Circuit;
import com.oblavan.base.network.CircuitDownloader;

public class RiddlesActivity extends JDPActivity implements CircuitDownloader.ResultCircuit{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
    	
        fragment = new RiddlesFragment();
        addFragment(android.R.id.content, fragment, "");
        PlayingManager.getInstance().riddlesActivity=this;
	}
	@Override
	protected void onDestroy(){
		super.onDestroy();
		// Clears the shared reference only if it still points here, so a newer riddles activity
		// stays registered.
		if(this==PlayingManager.getInstance().riddlesActivity){
			PlayingManager.getInstance().riddlesActivity=null;
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg){
		if(PlayingManager.getInstance().engineActivity==null)return false;
		return PlayingManager.getInstance().engineActivity.onKeyDown(keyCode, msg);
	}
	@Override
	public void openOptionsMenu() {
		if(PlayingManager.getInstance().engineActivity==null)return;
		PlayingManager.getInstance().engineActivity.openOptionsMenu();
	}

	@Override
	public void resultCircuit(Circuit circuit) {
		if(circuit!=null){
            Intent i=new Intent();
            i.setAction("com.oblavan.base.LIBRARY_CHANGED");
            sendBroadcast(i);
            // The engine activity is captured before launchGame, so the instance that gets
            // finished is the previous one.
            EngineActivity e=PlayingManager.getInstance().engineActivity;
			PlayingManager.getInstance().launchGame(circuit.ID,null,false);
			if(e!=null)e.finish();
		}
	}
}
