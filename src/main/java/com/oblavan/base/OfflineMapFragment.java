/*
 * Shows the offline map gallery of the circuit being played inside a flipper fragment. init builds
 * an OfflineMapGallery from the played circuit's offline map file names and background, keeping
 * the current index or taking a requested one, and pushes it into the flipper; onActivityCreated
 * calls it, and it discards any previous gallery first. event() dispatches the broadcast names
 * registered in registerReceiver to the gallery or the base class. The nav bar gets a maps button
 * only when the circuit has more than one offline map and its canManageMaps value is positive.
 */
package com.oblavan.base;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import com.oblavan.base.components.imagezoom.OfflineMapGallery;
import com.oblavan.base.data.Circuit;
import com.oblavan.furetutils.components.NavBarView;

import java.util.ArrayList;

public class OfflineMapFragment extends EngineFlipperFragment {
	protected OfflineMapGallery gallery;
	/**
	 * When true, the next mapShown() asks the gallery to recenter and clears the flag, so each
	 * request recenters once.
	 */
	protected boolean requestRecenterWhenMapShown = false;
	
	public int getFragmentId() {
		return EngineFlipperFragment.OFFLINE_MAP_FRAGMENT_ID;
	}
	
	public boolean canShowNavBarRiddlesList() {
		return AppManager.SHOW_NAVBAR_RIDDLES_LSIT_BUTTON_ON_MAP;
	}
	
	public boolean canShowNavBarOptions() {
		return AppManager.SHOW_NAVBAR_OPTIONS_BUTTON_IN_MAP;
	}	
	
	@Override
	public void initNavBar(NavBarView navBarView) {
		super.initNavBar(navBarView);
		navBarView.hideMenuButton();

		Circuit circuit = PlayingManager.getInstance().playedCircuit;
        if (circuit.controller.offlineMaps.size() > 1 && circuit.canManageMaps > 0) {			
			navBarView.addImageButton(Settings.getDrawable("jdp_navbarmapsbutton"), new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					PlayingManager.getInstance().engineActivity.showMapsMenu();
				}
			}, false, false, "mapsbutton");        	
        }
		
		updateMapBackButton(navBarView);
	}
	
	protected void updateNavBarButtons(NavBarView navBarView) {
		super.updateNavBarButtons(navBarView);
		
		navBarCheckShowHomeButtonOnMap(navBarView);
		navBarCheckDynamicLists(navBarView);
		updateMapBackButton(navBarView);
		super.updateNavBarShowMapButton(navBarView);
		
		// When a view is pushed over the gallery, the maps button hides and the menu button shows;
		// at the root it is the other way round.
		if (this.canPop()) {
			navBarView.showButtonWithTag("mapsbutton", false);
			navBarView.showMenuButton();
		}
		else {
			navBarView.showButtonWithTag("mapsbutton", true);
			navBarView.hideMenuButton();
		}		
	}	
	
	@Override
	protected boolean CanShowNavBarShowMapButton() {
		// Returns false, so this fragment never asks for a show-map button.
		return false;
	}	
	
	
	
	@Override
	protected void registerReceiver() {
		super.registerReceiver();
		if (receiver == null)
			receiver = new ActivityReceiver(this);
		getActivity().registerReceiver(receiver, new IntentFilter("com.oblavan.base.ANNOTATIONS_CHANGED"));
		getActivity().registerReceiver(receiver, new IntentFilter("com.oblavan.base.MAP_RECENTER_INTENT"));
		getActivity().registerReceiver(receiver, new IntentFilter("com.oblavan.base.OFFLINEMAP_INDEXES_INTENT"));
		getActivity().registerReceiver(receiver, new IntentFilter("com.oblavan.base.MAP_TAB_SHOWN_INTENT"));
		getActivity().registerReceiver(receiver, new IntentFilter("com.oblavan.base.MAP_TAB_HIDDEN_INTENT"));
		getActivity().registerReceiver(receiver, new IntentFilter("com.oblavan.base.OBJECT_CHANGED"));
		getActivity().registerReceiver(receiver, new IntentFilter("com.oblavan.base.GOLD_CHANGED"));
	}
	
	
	public View onCreateView(LayoutInflater fInflater, ViewGroup fContainer, Bundle fSavedInstanceState) {
		return fInflater.inflate(Settings.getLayoutId("jdp_offlinemap"), fContainer, false);
	}
	

	public void onActivityCreated(Bundle fSavedInstanceState)
	{
		super.onActivityCreated(fSavedInstanceState);
		
		init();
	}
	
	public void onDestroyView() {
		// The gallery is taken out of the flipper before it is destroyed, both here and in init.
		if (gallery != null) {
			flipper.removeView(gallery);
			gallery.onDestroy();
		}
		super.onDestroyView();
	}
	
	public void init() {
		int currentMapIndex = 0;
		// On re-initialisation the new gallery opens at the map the old one was showing.
		if (this.gallery != null) {
			currentMapIndex = gallery.getCurrentIndex();
			
			flipper.removeView(gallery);
			gallery.onDestroy();
		}
		
		// A pending request overrides that index; only its first entry is used and the request is
		// cleared so it applies once, e.g. [3, 5] opens map 3.
		if (PlayingManager.getInstance().playedCircuit.controller.wantedOfflineMapIndexes != null) {
			currentMapIndex = PlayingManager.getInstance().playedCircuit.controller.wantedOfflineMapIndexes.get(0).intValue();
			PlayingManager.getInstance().playedCircuit.controller.wantedOfflineMapIndexes = null;
		}

		flipper = (ViewFlipper)getView().findViewById(Settings.getResourceId("jdp_offlinemapviewflipper"));
		checkStartngView();
		
		String background = PlayingManager.getInstance().playedCircuit.controller.map.asset;
		// An empty map asset falls back to the default offline map background.
		if (background.length() <= 0)
			background = "jdp_offlinemaps_bg";
		
		ArrayList<OfflineMapGallery.OfflineMapGalleryImageDefinition> mapNames = new ArrayList<>();
		for (String currentFileName : PlayingManager.getInstance().playedCircuit.controller.offlineMaps) {
			OfflineMapGallery.OfflineMapGalleryImageDefinition def = new OfflineMapGallery.OfflineMapGalleryImageDefinition(currentFileName, false, false);
			mapNames.add(def);
		}
		
		gallery = new OfflineMapGallery(getActivity(), mapNames, background, 2, currentMapIndex);		
		gallery.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		
		
		// Pushed without animation; mapShown then applies any pending recenter request.
		push(gallery, false);
		
		mapShown();
	}
	
	public void mapShown() {
		if (requestRecenterWhenMapShown && gallery != null) {
			requestRecenterWhenMapShown = false;
			gallery.requestRecenter();
		}
	}
	
	
	public void onPause() {
		// Assumes init has already created the gallery, which onActivityCreated ensures.
		gallery.pause(true);
		super.onPause();
	}
	public void onResume() {
		gallery.pause(false);
		super.onResume();
	}
	
	@Override
	public void event(String fEvent, Intent fIntent) {
		if (fEvent.equals("com.oblavan.base.ANNOTATIONS_CHANGED")) {
			if (gallery != null)
				gallery.annotationsChanged();
		}
		else if (fEvent.equals("com.oblavan.base.MAP_RECENTER_INTENT")) {
			if (gallery != null)
				gallery.requestRecenter();
		}
		else if (fEvent.equals("com.oblavan.base.OFFLINEMAP_INDEXES_INTENT")) {
			// All requested indexes go to the live gallery and the request is cleared, whereas
			// init uses only the first.
			if (PlayingManager.getInstance().playedCircuit.controller.wantedOfflineMapIndexes != null) {
				gallery.wantedIndexes(PlayingManager.getInstance().playedCircuit.controller.wantedOfflineMapIndexes);
				PlayingManager.getInstance().playedCircuit.controller.wantedOfflineMapIndexes = null;
			}
		}
		else if (fEvent.equals("com.oblavan.base.MAP_TAB_HIDDEN_INTENT")) {
			// When the map tab is hidden, any open callout is closed and the gallery is paused
			// until the tab is shown again.
			gallery.hideCallout();
			gallery.pause(true);
		}
		else if (fEvent.equals("com.oblavan.base.MAP_TAB_SHOWN_INTENT")) {
			gallery.pause(false);
		}
		else if (fEvent.equals("com.oblavan.base.OBJECT_CHANGED")) {
			objectsChanged();
		}
		else if (fEvent.equals("com.oblavan.base.GOLD_CHANGED")) {
			goldChanged();
		}		
	}	
	
	public void showMap(int fIndex)
	{
		gallery.showMap(fIndex);
	}	
}
