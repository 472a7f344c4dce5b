/*
 * Shows the circuits returned by a search as markers on a Google map, merging results that sit at
 * the same spot into one marker. onCreate asks for the map asynchronously, and onMapReady then
 * sets it up, starts a search through SearchDownloader and asks for location permission.
 * setSearchResult clears the map and rebuilds the markers along with the markerData lookup.
 * Tapping an info window finds that marker's circuits and either opens the only one or lists them
 * all in a side menu. Pushing a view while the map is on top first takes a map snapshot, so the
 * transition animates a bitmap.
 */
package com.oblavan.base;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.oblavan.base.components.portal.GameView;
import com.oblavan.base.components.portal.GameViewF2;
import com.oblavan.base.components.portal.GamesView;
import com.oblavan.base.data.CircuitShort;
import com.oblavan.base.gamelogic.MapAnnotation;
import com.oblavan.base.mapoverlay.AnnotationInfoWindowAdapter;
import com.oblavan.base.network.CircuitSearchable;
import com.oblavan.base.network.SearchDownloader;
import com.oblavan.base.system.PermissionsManager;
import com.oblavan.base.system.PermissionsResultInterface;
import com.oblavan.furetutils.animation.ResizedBitmapDescriptors;
import com.oblavan.furetutils.components.NavBarView;
import com.oblavan.utils.JDPEventLogger;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;

public class Mapv2SearchActivity extends PortalFlipperActivity implements ApplicationNotifiable, CircuitSearchable, OnMapReadyCallback, PermissionsResultInterface {
	
	private GoogleMap googleMap;	
	private ImageButton recenterOnMyPosition;

	protected SearchDownloader searchDownloader;
	
	/**
	 * Set after the first search result so the camera tries to center on the user only once, not
	 * after every refresh.
	 */
	protected boolean centered = false;
	
	/**
	 * True from refresh() until setSearchResult runs; any refresh requested while a search is in
	 * flight is dropped.
	 */
	boolean searchPending = false;
	
	private RelativeLayout mapContainer;
	
	/**
	 * Maps each marker on the map to the circuits grouped under it; it is cleared together with
	 * the map on each result, so its keys are only the markers currently shown.
	 */
	HashMap<Marker, ArrayList<CircuitShort>> markerData;

	@Override
	public void initNavBar(NavBarView navBarView) {
		super.initNavBar(navBarView);
		
		if (AppManager.SHOW_SEARCH) 
		{	
			navBarView.addImageButton(Settings.getDrawable("jdp_navbarcircuits"), new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Mapv2SearchActivity.this.root(false);
					Settings.getInstance().portalActivity.selectSearchTab();
				}
			}, true, false, "circuitsbutton");
		}
	}
	

	@Override
	protected void registerReceiver() {
		super.registerReceiver();
		
		// The superclass may already have created the receiver; it is only created here when
		// missing, so one instance serves every filter.
		if (receiver == null)
			receiver = new ActivityReceiver(this);
		registerReceiver(receiver, new IntentFilter("com.oblavan.base.LIBRARY_CHANGED"));
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	JDPEventLogger.getInstance().addEvent("Back from map");
        	// The back key is consumed here, and the value returned by back() tells the system
        	// whether it was handled.
        	return back();
        }
        return super.onKeyDown(keyCode, event);
    }
	public void openOptionsMenu() {
		JDPEventLogger.getInstance().addEvent("Open options from map");
		Settings.getInstance().portalActivity.openOptionsMenu();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Drops the global reference set in onMapReady so Settings does not keep pointing at a
		// destroyed activity.
		Settings.getInstance().mapv2SearchActivity = null;
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(Settings.getLayoutId("jdp_mapv2"));
		
		this.recenterOnMyPosition = (ImageButton)findViewById(Settings.getResourceId("jdp_mypositionbutton"));
		this.recenterOnMyPosition.setVisibility(View.GONE);
		
		MapFragment mapFragment = ((MapFragment) getFragmentManager()
				.findFragmentById(Settings.getResourceId("jdp_mapfragmentv2")));
		// onMapReady runs later, so googleMap stays null until then; onResume checks for this
		// before refreshing.
		mapFragment.getMapAsync(this);
		
		markerData = new HashMap<Marker, ArrayList<CircuitShort>>();
		
		searchDownloader = new SearchDownloader();
	}
	
	@Override
	public void onMapReady(GoogleMap arg0) {
		googleMap = arg0;
		
		googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		googleMap.setInfoWindowAdapter(new AnnotationInfoWindowAdapter(this, null));
		
		// The activity is published globally only once the map exists.
		Settings.getInstance().mapv2SearchActivity = this;
		mapContainer = (RelativeLayout)findViewById(Settings.getResourceId("jdp_mapv2container"));
		flipper = (ViewFlipper)findViewById(Settings.getResourceId("jdp_mapviewflipper"));
		
		googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
			@Override
			public void onInfoWindowClick(Marker arg0) {
				ArrayList<CircuitShort> circuits = getMarkerData(arg0);
				if (circuits != null)
					tapInfoWindow(circuits);
			}
		});
		
		// The search starts before the permission request, so markers can appear whether or not
		// location is granted.
		refresh();
		
		updateNavBarButtons();
		
		if (googleMap == null)
			return ;
		
		// The answer comes back through permissionResult with this same request code.
		Settings.getInstance().portalActivity.permissionsManager.requestLocationPermission(PermissionsManager.MAP_SEARCH_LOCATION_PERMISSION_CODE, this);
	}
	
	@SuppressWarnings( "deprecation" )
	protected void activateMapLocation() {
		// setMyLocationEnabled throws SecurityException without location permission; catching it
		// keeps the map usable, just without the location layer.
		try {
			googleMap.setMyLocationEnabled(true);
			googleMap.getUiSettings().setMyLocationButtonEnabled(true);
		} catch (SecurityException ex) {
			ex.printStackTrace();
		}
	}

	
	@Override
	public void permissionResult(int permissionIdentifier, boolean permissionGranted) {
		if (permissionIdentifier == PermissionsManager.MAP_SEARCH_LOCATION_PERMISSION_CODE) {
			if (permissionGranted)
				activateMapLocation();
		}
	}

	
	/**
	 * Returns null for any marker not currently in markerData, and the info window listener
	 * ignores null.
	 */
	public ArrayList<CircuitShort> getMarkerData(Marker marker) {
		return markerData.get(marker);
	}
	
	public void push(View fAddView, boolean fAnimated) {
		int current = topLevel;
		// When the map is the top view, the push waits for the snapshot callback so the animation
		// uses a still image; otherwise it happens at once.
		if (flipper.getChildAt(current) == mapContainer) {
			GoogleMap.SnapshotReadyCallback callback = new GoogleMap.SnapshotReadyCallback(){
				Bitmap b;
				@Override
				public void onSnapshotReady(Bitmap arg0) {
					
					b = arg0;
					// If setting the animation bitmap throws, the exception is logged and the push
					// does not happen.
					try {
						setAnimationBitmapBeforeAnimation(mapContainer, b);
						Mapv2SearchActivity.super.push(fAddView, fAnimated);						
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}};
			googleMap.snapshot(callback);
		}
		else
		{
			super.push(fAddView, fAnimated);
		}
	}
	
	protected void goCircuit(CircuitShort circuit) {
		// A special link circuit whose authorURL starts with "push:" opens a games list for the
		// rest of the URL, e.g. "push:abc" gives target "abc"; any other circuit, special or not,
		// opens a game view.
		if (circuit.isSpecialLinkCircuit()) {
			boolean isPush = false;
			String target = circuit.authorURL;
			if (target.startsWith("push:")) {
				isPush = true;
				target = target.substring("push:".length());
			}
			
			if (isPush) {
				push(new GamesView(this, null, true, false, target, false, -1,-1), true);
				return;
			}
		}
		
		View view;
       	// The game view class depends on which app variant AppManager reports.
       	if (AppManager.getInstance().isFuret2())
		{
       		view = new GameViewF2(this, circuit,false, -1, null);
		}
		else
		{
			view = new GameView(this,circuit,false, -1, null, false, "", -1);
		}
       	push(view, true);
	}
	
	protected void tapInfoWindow(final ArrayList<CircuitShort> circuits) {
		// An empty group does nothing; a single circuit opens directly with no menu.
		if (circuits.size() == 0)
			return ;
		
		if (circuits.size() == 1) {
			goCircuit(circuits.get(0));
		}
		else  {

			// The side menu opens after a 100 ms delay posted on the map container, and each entry
			// opens its own circuit through goCircuit.
			mapContainer.postDelayed(new Runnable() {
				@Override
				public void run() {
					ArrayList<SideMenuTabActivity.DrawerMenuItem> items = new ArrayList<>();
					for (final CircuitShort circuit : circuits) {
						SideMenuTabActivity.DrawerMenuItem menuItem = new SideMenuTabActivity.DrawerMenuItem(circuit.icon, circuit.title, AppManager.OPTIONS_ITEM_HEIGHT, new SideMenuTabActivity.DrawerAction() {

							@Override
							public void perform() {
								goCircuit(circuit);
							}
						});
						items.add(menuItem);
					}
					
					Settings.getInstance().getSideMenuActivity().openMenuRight(Settings.getString("jdp_MapSearchCalloutTitle"), items);
				}
			}, 100);			
		}
	}
	
	
	public void refresh() {
		if (!searchPending) {
			searchPending = true;
			// Searches with an empty query; the answer arrives in setSearchResult, which clears
			// searchPending.
			this.searchDownloader.searchOnThread("", 1000, this);
		}
	}
	
	/**
	 * Every 250 ms, checks whether the map knows the user's location and, once it does, animates
	 * the camera to zoom level 10 around it; until then it keeps rescheduling itself.
	 */
	public void tryCenter() {
		mapContainer.postDelayed(new Runnable() {

			@Override
			public void run() {
				Location location = null;
				if (googleMap.isMyLocationEnabled())
					location = googleMap.getMyLocation();
				if (location != null)
				{
					CameraUpdate update = CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 10);
					googleMap.animateCamera(update);
				}
				else 
				{
					// Calling tryCenter again posts a new delayed check, so each retry waits
					// another 250 ms.
					runOnUiThread(new Runnable(){
						@Override
						public void run() {
							tryCenter();
						}});
				}
			}
		}, 250);
	}
	
	// MARK : CircuitSearchable implementation
	@Override
	public void setSearchResult(ArrayList<CircuitShort> result) {
		searchPending = false;

		markerData.clear();
		// Map and markerData are both cleared before rebuilding so no entry refers to a removed
		// marker.
		googleMap.clear();
		
		if (!centered) {
			tryCenter();
			centered = true;
		}

		
		// Centering has already started; a null result leaves an empty map, and the next onResume
		// then searches again.
		if (result == null)
			return ;
		
		// add the annotations to googleMap
		
		// regroup near annotations
		
		ArrayList<CircuitShort> currentRegroup = new ArrayList<>();
		int count = result.size();
		Location l1 = new Location("");
		Location l2 = new Location("");

		// Only consecutive results merge: each circuit is compared with the first of the current
		// group and joins it when closer than 1 metre; otherwise the group becomes a marker and a
		// new one starts. E.g. A and B at one point, then C far away, then D at A's point give
		// three markers: {A,B}, {C}, {D}.
		for (int i = 0; i < count; i++)
		{
			CircuitShort circuit = result.get(i);
			if (currentRegroup.size() > 0)
			{
				CircuitShort current = currentRegroup.get(0);
				l1.setLatitude(current.latitude);
				l1.setLongitude(current.longitude);
				l2.setLatitude(circuit.latitude);
				l2.setLongitude(circuit.longitude);
				if (l1.distanceTo(l2) < 1.0)
				{
					currentRegroup.add(circuit);
				}
				else 
				{
					addMarker(currentRegroup);
					currentRegroup = new ArrayList<>();
					currentRegroup.add(circuit);
				}
			}
			else 
			{
				currentRegroup.add(circuit);
			}
		}
		// Flushes the last group; with an empty result it is empty, and addMarker ignores it.
		addMarker(currentRegroup);
	}	
	
	protected void addMarker(ArrayList<CircuitShort> currentRegroup) {
		if (currentRegroup.size() > 0)
		{
			CircuitShort annotation = currentRegroup.get(0);
			
			// The marker sits at the group's first circuit and uses the blue marker icon resized
			// to the annotation maximum pixel size, taking the first descriptor returned.
			MarkerOptions marker = new MarkerOptions().position(new LatLng(annotation.latitude, annotation.longitude)).title(Settings.getString("jdp_MapSearchCalloutTitle")).icon((BitmapDescriptor) ResizedBitmapDescriptors.getInstance().getBitmaps("jdp_bluemarker", Settings.getDrawable("jdp_bluemarker"), MapAnnotation.getMaxPixelsSize(), MapAnnotation.getMaxPixelsSize()).get(0));
			Marker m = googleMap.addMarker(marker);
			markerData.put(m, currentRegroup);
		}			
	}	
	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Once the map is ready, an empty marker map triggers a new search on resume. This also
		// happens when the last search returned nothing.
		if (googleMap != null && this.markerData.size() == 0)
			refresh();
	}
	
	@Override
	public void event(String fEvent, Intent fIntent) {
		if (fEvent.equals("com.oblavan.base.LIBRARY_CHANGED")) {
			
		}
		
	}

}
