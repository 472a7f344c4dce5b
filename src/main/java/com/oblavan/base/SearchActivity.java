/*
 * Flipper tab of the portal that shows game lists and game views. Its first view depends on the
 * app flags: F3GamesView over the reversed library, Furet3JoinView, or GamesView. It listens for
 * two broadcasts. A library change refreshes every matching view in the flipper. A
 * refresh-with-data broadcast pops the top view and feeds the static searchDataTmp list to the
 * root GamesView. Its options menu and map button delegate to the registered PortalActivity.
 */
package com.oblavan.base;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ViewFlipper;

import com.oblavan.base.components.portal.F3GamesView;
import com.oblavan.base.components.portal.GameView;
import com.oblavan.base.components.portal.GamesView;
import com.oblavan.base.data.CircuitShort;
import com.oblavan.furetutils.components.NavBarView;
import com.oblavan.townplayers.Furet3JoinView;
import com.oblavan.utils.JDPEventLogger;

import java.util.ArrayList;

/**
 * permet de faire afficher des flipperView contenant des GamesView
 *
 */
public class SearchActivity extends PortalFlipperActivity {

	/**
	 * Static handoff for the refresh broadcast: it must be set before
	 * SEARCH_CIRCUITS_REFRESH_WITH_DATA is sent, and updateWithTmpData consumes it once and then
	 * resets it to null.
	 */
	public static ArrayList<CircuitShort> searchDataTmp=null;

	@Override
	public void initNavBar(NavBarView navbar) {
		super.initNavBar(navbar);
		if(AppManager.SHOW_SEARCH_MAP){
			navbar.addImageButton(Settings.getDrawable("jdp_navbarcircuitsmap"),new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PortalActivity activity=(PortalActivity) Settings.getInstance().portalActivity;
					activity.selectSearchMapTab();
				}
			},true,false,"circuitsmapbutton");
		}
	}


	@Override
	public boolean back() {
		View curv=flipper.getCurrentView();
		// isAssignableFrom is true when the view's class is GamesView or a supertype of it; the
		// GamesView gets the first chance to handle back, and the base class handles it otherwise.
		if(curv.getClass().isAssignableFrom(GamesView.class)){
			GamesView gv=(GamesView) curv;
			if(gv.back()){
				return true;
			}
		}
		return super.back();
	}

	@Override
	protected void registerReceiver() {
		super.registerReceiver();
		// The receiver is created only once and registered for both actions, so event() dispatches
		// on the action string.
		if(receiver==null){
			receiver=new ActivityReceiver(this);
		}
		this.registerReceiver(receiver, new IntentFilter("com.oblavan.base.LIBRARY_CHANGED"));
		this.registerReceiver(receiver, new IntentFilter("com.oblavan.base.SEARCH_CIRCUITS_REFRESH_WITH_DATA"));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_MENU:
				break;
			case KeyEvent.KEYCODE_SEARCH:
				break;
			// Only back is handled here; menu and search fall through to the base handler.
			case KeyEvent.KEYCODE_BACK:
				return back();
		}
		return super.onKeyDown(keyCode, msg);
	}

	public void openOptionsMenu() {
		JDPEventLogger.getInstance().addEvent("Open option from search");
		PortalActivity pa=(PortalActivity) Settings.getInstance().portalActivity;
		pa.openOptionsMenu();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(Settings.getLayoutId("jdp_search"));
		flipper=(ViewFlipper)findViewById(Settings.getResourceId("jdp_searchviewflipper"));
		if(AppManager.FURET3_APP){
			if(AppManager.FURET3_SHOW_JOIN_AND_MYSESSIONS){
		        ArrayList<CircuitShort> data=Settings.getInstance().getLibraryShortCircuitsReverse();
				F3GamesView a=new F3GamesView(this,data);
				push(a,false);
			}else{
				Furet3JoinView jv=new Furet3JoinView(this,null,true);
				push(jv,false);
			}
		}else{
			GamesView a=new GamesView(this,null,true);
			push(a,false);
		}
	}

	/**
	 * Matches exact classes, so subclasses of these views are not refreshed.
	 */
	public void libraryChanged(){
		int n=flipper.getChildCount();
		for(int i=0;i<n;i++){
			View v=flipper.getChildAt(i);
			if(v.getClass().equals(GamesView.class)){
				GamesView gv=(GamesView) v;
				gv.updateMyGames();
			}else if(v.getClass().equals(GameView.class)){
				GameView gv=(GameView) v;
				gv.updateUI();
			}else if(v.getClass().equals(F3GamesView.class)){
				F3GamesView gv=(F3GamesView) v;
				gv.updateMyGames();
			}
		}
	}
	
	protected void updateWithTmpData(){
		if(searchDataTmp!=null){
			// The top view is popped before the root view (child 0) is updated. The data is
			// cleared even when the root is not a GamesView.
			pop(false);
			View v=flipper.getChildAt(0);
			if(v.getClass().equals(GamesView.class)){
				GamesView gv=(GamesView) v;
				gv.updateWithData(searchDataTmp);
			}
			searchDataTmp=null;
		}
	}
	
	@Override
	public void event(String action,Intent intent) {
		if(action.equals("com.oblavan.base.LIBRARY_CHANGED")){
			libraryChanged();
		}else if(action.equals("com.oblavan.base.SEARCH_CIRCUITS_REFRESH_WITH_DATA")){
	        updateWithTmpData();
		}
	}
}
