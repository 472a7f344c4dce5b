/*
 * Shows the played circuit's annotations as Google Map markers inside a view flipper, together
 * with a marker for the player's position. onActivityCreated asks for the map asynchronously.
 * onMapReady then wires the click handlers, places the highlighted annotations and starts
 * location. Once the tiles have loaded, it recenters and runs an intro that adds the remaining
 * markers one at a time from a pending queue. markerData links each marker to its annotation, and
 * markerAnims holds running animators so clearOverlays can stop them. Broadcast events rebuild the
 * markers or recenter, and hiding or showing the map tab pauses or resumes location.
 */
package com.oblavan.base;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ViewFlipper;

import com.oblavan.base.components.MapContainer;
import com.oblavan.base.components.imagezoom.LocationImageView;
import com.oblavan.base.data.Circuit;
import com.oblavan.base.gamelogic.MapAnnotation;
import com.oblavan.base.mapoverlay.AnnotationInfoWindowAdapter;
import com.oblavan.base.system.PermissionsManager;
import com.oblavan.base.system.PermissionsResultInterface;
import com.oblavan.furetutils.MeasureUtils;
import com.oblavan.furetutils.animation.MarkerAnimator;
import com.oblavan.furetutils.components.NavBarView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;

public class GameMapFragment  extends EngineFlipperFragment implements LocationListener, OnMapReadyCallback, PermissionsResultInterface
{
    @Override
    public int getFragmentId()
    {
        return EngineFlipperFragment.MAP_FRAGMENT_ID;
    }
    private GoogleMap                   googleMap;
    protected LocationManager           locationManager;
    protected Boolean                   paused                                  = false;
    private ImageButton                 recenterOnMyPosition;
    /**
     * Links each placed marker to its annotation; the click handlers and getData read it, and
     * initBeforeIntroAnim uses it to skip annotations that lie near markers already placed.
     */
    HashMap<Marker, MapAnnotation>      markerData;
    HashMap<Marker, MarkerAnimator>     markerAnims;
    Marker                              locationMarker;
    /**
     * Target of the last camera move made by goToMyPosition or setAnnotationsRegion;
     * initBeforeIntroAnim uses it as the intro's center in place of the camera target.
     */
    LatLng                              lastRecenterPosition                    = null;
    /**
     * Set when reading the last fix threw SecurityException, so activateLocationAfterPermission
     * moves the camera again once the location permission is granted.
     */
    boolean                             goToMyPositionRequestedAfterPermisiion  = false;
    Marker                              lastInfoWindowMarker                    = null;
    private Boolean                     googleMapLoaded                         = false;
    int                                 markerIntroAnimIndex                    = 0;
    Boolean                             stopMarkerIntroAnimRequest              = false;
    /**
     * Annotations still waiting to be placed by the intro loop; closeAnnotationsToAddToMap is the
     * subset near the intro center, which the loop empties first, and addMarker removes each
     * placed annotation from both.
     */
    ArrayList<MapAnnotation>            annotationsToAddToMap;
    ArrayList<MapAnnotation>            closeAnnotationsToAddToMap;
    /**
     * True while an intro loop is scheduled or running, so a new startMarkerIntroAnim refreshes
     * the queues instead of scheduling a second loop.
     */
    Boolean                             markerIntroPostDelayedPending           = false;
    protected Location                  mapCenterForIntroAnimation              = new Location("gps");
    /**
     * Starts true so the first load of the map moves the camera; recenterActually clears it.
     */
    private Boolean                     needRecenter                            = true;
    private MapContainer                mapContainer;
    /**
     * Latest fix, kept even before the map exists, so updateMapAnnotations can redraw the player
     * marker after clearOverlays has removed it.
     */
    Location                            lastLocation = null;
    ArrayList<MapAnnotation>            overlayItems;
    @Override
    public boolean canShowNavBarRiddlesList()
    {
        return AppManager.SHOW_NAVBAR_RIDDLES_LSIT_BUTTON_ON_MAP;
    }
    @Override
    public boolean canShowNavBarOptions()
    {
        return AppManager.SHOW_NAVBAR_OPTIONS_BUTTON_IN_MAP;
    }
    @Override
    public void initNavBar(final NavBarView navBarView)
    {
        super.initNavBar(navBarView);
        PlayingManager playingManager = PlayingManager.getInstance();
        // The back button is hidden only when the activity has neither a riddle tab nor a bag tab
        // and at least one of the three portal flags is set.
        if(!playingManager.engineActivity.hasRiddleTab() && !playingManager.engineActivity.hasBagTab())
        {
            Boolean back = ParamsManager.getInstance().DONT_GO_BACK_TO_PORTAL();
            Boolean exit= ParamsManager.getInstance().DONT_SHOW_EXIT_TO_PORTAL_BUTTON_IN_NAVBAR();
            Boolean single= ParamsManager.getInstance().DONT_SHOW_PORTAL_ONCE_ONE_CIRCUIT_DOWNLOADED();
            if (back||exit||single)
            {
                navBarView.hideBackButton();
            }
        }
        updateMapBackButton(navBarView);

    }

    protected void updateNavBarButtons(final NavBarView navBarView)
    {
        super.updateNavBarButtons(navBarView);
        navBarCheckShowHomeButtonOnMap(navBarView);
        updateMapBackButton(navBarView);
    }
    @Override
    protected void registerReceiver()
    {
        super.registerReceiver();
        // The receiver is created only if none exists yet; event() below branches on these action
        // names.
        if (receiver==null)
        {
            receiver = new ActivityReceiver(this);
        }
        getActivity().registerReceiver(receiver, new IntentFilter("com.oblavan.base.ANNOTATIONS_CHANGED"));
        getActivity().registerReceiver(receiver, new IntentFilter("com.oblavan.base.MAP_RECENTER_INTENT"));
        getActivity().registerReceiver(receiver, new IntentFilter("com.oblavan.base.MAP_TAB_SHOWN_INTENT"));
        getActivity().registerReceiver(receiver, new IntentFilter("com.oblavan.base.MAP_TAB_HIDDEN_INTENT"));
    }
    /**
     * Setting paused makes requestRecenter defer its camera move until resume.
     */
    private void pause()
    {
        paused = true;
        activateLocation(false);
    }
    private void resume()
    {
        // Clearing paused and then calling checkRecenter serves any recenter that was requested
        // while paused.
        paused = false;
        activateLocation(true);
        checkRecenter();
    }

    @Override
    public void onPause()
    {
        pause();
        super.onPause();
    }

    @Override
    public void onResume()
    {
        resume();
        super.onResume();
    }
    @Override
    public void onDestroyView()
    {
        // Besides stopping location, clearOverlays here stops the marker animators and makes a
        // pending intro loop end on its next tick.
        pause();
        clearOverlays();
        super.onDestroyView();
    }
    /**
     * Moves the camera at zoom 10 to the last known GPS fix, else to the last network fix, else to
     * the circuit's own coordinates.
     */
    protected void goToMyPosition()
    {
        try
        {
            PlayingManager playingManager = PlayingManager.getInstance();
            Circuit circuit = playingManager.playedCircuit;
            Location myLoc = null;
            // try getting the last GPS-supplied fix
            if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
                myLoc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }

            // if that fails, try getting the last network-supplied fix
            if (myLoc==null && locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
                myLoc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            LatLng target;
            if (myLoc==null)
            {
                target = new LatLng(circuit.latitude,circuit.longitude);
            }
            else
            {
                target = new LatLng(myLoc.getLatitude(), myLoc.getLongitude());
            }
            // Recorded even when the map is null, so the intro animation still centers on this
            // point.
            lastRecenterPosition = target;
            if (googleMap!=null)
            {
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom( target, 10));
            }
            goToMyPositionRequestedAfterPermisiion=false;
        }
        catch( SecurityException e)
        {
            e.printStackTrace();
            // Reading the last fix threw because permission is missing; the flag makes
            // activateLocationAfterPermission call this method again after a grant.
            goToMyPositionRequestedAfterPermisiion=true;
        }


    }
    /**
     * Frames the highlighted annotations with 50 dip of padding; a null bounds leaves the camera
     * where it is, and with nothing highlighted it falls back to goToMyPosition.
     */
    public void setAnnotationsRegion()
    {
        PlayingManager playingManager = PlayingManager.getInstance();
        Circuit circuit = playingManager.playedCircuit;
        if (circuit.controller.hasHighlitedAnnoations())
        {
            LatLngBounds bounds = circuit.controller.getHighlightedAnnoationsOrAllBounds(0.025, false);
            if (bounds!=null)
            {
                // The bounds center becomes the center used by the intro animation.
                lastRecenterPosition = bounds.getCenter();
                googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, MeasureUtils.dipToPixel(50)));
            }
        }
        else
        {
            goToMyPosition();
        }
    }
    @Override
    public void push(final View addView,final boolean animated)
    {
        // When the map container is the top view, the push waits for an asynchronous map snapshot,
        // which is handed to the transition as the map's image; if setting it throws, the
        // exception is printed and the push does not happen.
        if (flipper.getChildAt(topLevel)==mapContainer)
        {
            // snapshot the map so the transition animation can show it
            GoogleMap.SnapshotReadyCallback callback = new GoogleMap.SnapshotReadyCallback() {
                @Override
                public void onSnapshotReady(Bitmap bitmap) {
                    try
                    {
                        setAnimationBitmapBeforeAnimation(mapContainer, bitmap);

                        GameMapFragment.super.push(addView, animated);
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            googleMap.snapshot(callback);
        }
        else
        {
            super.push(addView, animated);
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState)
    {
        return inflater.inflate(Settings.getLayoutId("jdp_mapv2"), container, false);
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        // The collections are created before getMapAsync, so onMapReady and the intro code find
        // them ready.
        super.onActivityCreated(savedInstanceState);
        markerData = new HashMap<Marker, MapAnnotation>();
        markerAnims = new HashMap<>();
        annotationsToAddToMap = new ArrayList<>();
        closeAnnotationsToAddToMap = new ArrayList<>();

        locationManager = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
        flipper = (ViewFlipper) getView().findViewById(Settings.getResourceId("jdp_mapviewflipper"));
        checkStartngView();
        recenterOnMyPosition = getView().findViewById(Settings.getResourceId("jdp_mypositionbutton"));
        recenterOnMyPosition.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToMyPosition();
            }
        });
        int mapId = Settings.getResourceId("jdp_mapfragmentv2");
        // The map fragment is looked up among the child fragments first, then in the parent
        // fragment manager; if both miss, getMapAsync is called on null and throws
        // NullPointerException.
        MapFragment mapFragment = (MapFragment)getChildFragmentManager().findFragmentById(mapId);

        if (mapFragment==null)
        {
            mapFragment = (MapFragment)getFragmentManager().findFragmentById(mapId);
        }
        mapFragment.getMapAsync(this);

    }
    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;



        try
        {
            // The built-in my-location layer stays off; onLocationChanged draws the player's own
            // marker instead.
            googleMap.setMyLocationEnabled(false);
        }
        catch( SecurityException e)
        {
            e.printStackTrace();
        }
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        googleMap.setInfoWindowAdapter(new AnnotationInfoWindowAdapter(getActivity(),this));
        // Tapping an info window remembers its marker, so hiding the map tab can close it, then
        // runs the annotation's okAction; markers with no annotation, such as the player's, are
        // ignored.
        googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

            @Override
            public void onInfoWindowClick(final Marker marker) {
                lastInfoWindowMarker=marker;

                MapAnnotation annot = getData(marker);
                if (annot==null)
                {
                    return;
                }
                annot.okAction(getActivity());


            }
        });
        googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                final MapAnnotation clickedAnnotation = getData(marker);
                if(clickedAnnotation!=null && clickedAnnotation.getOtherAnnotations()!=null) {
                    mapContainer.postDelayed(new Runnable() {
                        private SideMenuTabActivity.DrawerMenuItem item;
                        @Override
                        public void run() {
                            ArrayList<SideMenuTabActivity.DrawerMenuItem> listMenuRight = new ArrayList<>();

                            for (MapAnnotation mapAnnotation : clickedAnnotation.getAllAnnotations()) {
                                // An annotation with an empty descImage gets the default bag icon,
                                // and each menu item runs that annotation's okAction.
                                listMenuRight.add(new SideMenuTabActivity.DrawerMenuItem(mapAnnotation.descImage.length()==0?"jdp_defaultbagicon":mapAnnotation.descImage, mapAnnotation.title, 62,  new SideMenuTabActivity.DrawerAction(){
                                    public void perform(){
                                        mapAnnotation.okAction(mapContainer.getContext());
                                    }
                                }));
                            }
                            Settings.getInstance().getSideMenuActivity().openMenuRight(Settings.getString("jdp_MapSearchCalloutTitle"), listMenuRight);
                        }
                    }, 100);
                    return true;
                }
                return false;
            }
        });

        // mapContainer must be set before the intro code and the click handler post their delayed
        // runnables to it.
        mapContainer = getView().findViewById(Settings.getResourceId("jdp_mapv2container"));

        // Placing markers before the tiles load shows the highlighted annotations at once;
        // googleMapLoaded is still false, so the intro for the rest waits for onMapLoaded.
        updateMapAnnotations(PlayingManager.getInstance().playedCircuit);

        activateLocation(true);
        
        // Recentering and the marker intro start only after the map has finished loading; from
        // then on googleMapLoaded also lets updateMapAnnotations start the intro directly.
        googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                googleMapLoaded = true;
                checkRecenter();
                startMarkerIntroAnim();
            }
        });
    }

    /**
     * Turning location on goes through the permission manager, which answers through
     * permissionResult; with no engine activity, nothing is requested. Turning it off removes this
     * listener's updates.
     */
    private void activateLocation(boolean active)
    {
        if (locationManager==null) return;
        if (active)
        {
            if(PlayingManager.getInstance().engineActivity!=null)
            {
                PlayingManager.getInstance().engineActivity.permissionsManager.requestLocationPermission(PermissionsManager.GAME_MAP_LOCATION_PERMISSION_CODE, this);
            }
        }
        else
        {
            locationManager.removeUpdates(this);
        }
    }
    @Override
    public void permissionResult(int permissionCode, boolean accepted)
    {
        // Only a granted request with this fragment's code starts updates; a refusal leaves
        // location off.
        if (permissionCode == PermissionsManager.GAME_MAP_LOCATION_PERMISSION_CODE && accepted)
        {
            activateLocationAfterPermission();
        }
    }
    /**
     * Subscribes to network and GPS with zero minimum time and distance, then shows the best
     * cached fix at once instead of waiting for the first update, preferring GPS and falling back
     * to network.
     */
    protected void activateLocationAfterPermission() {
        try
        {
            Location lastLoc = null;

            if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER))
            {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
            }

            if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER))
            {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);

                lastLoc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
            if (lastLoc==null && locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER))
            {
                lastLoc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            if (lastLoc!=null)
            {
                onLocationChanged(lastLoc);
            }
            if (goToMyPositionRequestedAfterPermisiion)
            {
                goToMyPosition();
            }
        }
        catch( SecurityException e)
        {
            e.printStackTrace();
        }


    }
    /**
     * Stops the intro and every marker animator, then removes all markers, the player's included,
     * which is why locationMarker is reset so onLocationChanged recreates it.
     */
    protected void clearOverlays()
    {
        stopMarkerIntroAnim();

        for (Marker marker: markerAnims.keySet())
        {
            MarkerAnimator markerAnim = markerAnims.get(marker);
            markerAnim.stop();
        }
        markerAnims.clear();
        if (googleMap!=null)
        {
            googleMap.clear();
        }
        markerData.clear();
        locationMarker = null;
    }

    /**
     * Rebuilds all markers: highlighted annotations are placed at once, the rest are added later
     * by the intro, and the last fix redraws the player marker that clearOverlays removed.
     */
    protected void updateMapAnnotations(Circuit circuit)
    {
        clearOverlays();
        if (circuit.controller.getFilteredMapAnnotationsCount() > 0 || locationManager!=null)
        {
            ArrayList<MapAnnotation> allOverlayItems = circuit.controller.getFilteredMapAnnotations();
            ArrayList<MapAnnotation> overlaysToAdd = new ArrayList<>();

            // When the regroup flag is set, the list returned by addOtherAnnotations replaces the
            // filtered list; the marker click handler reads getOtherAnnotations from these items.
            if (ParamsManager.getInstance().OFFLINE_MAPS_REGROUP_ANNOTATIONS_SAME_COORDINATE())
            {
                allOverlayItems = MapAnnotation.addOtherAnnotations(allOverlayItems);
            }
            // overlayItems is the source list that startMarkerIntroAnim copies into the pending
            // queue.
            overlayItems = allOverlayItems;
            for (MapAnnotation annot: allOverlayItems)
            {
                if (annot.toBeHighlighted)
                {
                    addMarker(annot);
                }
            }

            // Before the map has loaded, onMapLoaded starts the intro instead.
            if (googleMapLoaded)
            {
                startMarkerIntroAnim();
            }
            if (locationManager!=null)
            {
                if (lastLocation!=null)
                {
                    onLocationChanged(lastLocation);
                }
            }
        }

    }

    /**
     * Sets the flag the loop checks on its next tick and empties both queues, so any loop still
     * scheduled finds nothing left to add.
     */
    protected void stopMarkerIntroAnim()
    {
        markerIntroAnimIndex = 0;
        stopMarkerIntroAnimRequest = true;
        annotationsToAddToMap.clear();
        closeAnnotationsToAddToMap.clear();
    }
    /**
     * Picks the intro center (the last recenter target, else the camera target), marks pending
     * annotations whose getDistance from it is below 100000 as close, and drops any pending
     * annotation within 20 of a placed marker. For example, a highlighted annotation already
     * placed by updateMapAnnotations is at distance 0 from itself, so the intro does not add it
     * again.
     */
    protected void initBeforeIntroAnim()
    {
        LatLng latLng;
        if (lastRecenterPosition!=null)
        {
            latLng = lastRecenterPosition;
        }
        else
        {
            latLng = googleMap.getCameraPosition().target;
        }
        mapCenterForIntroAnimation.setLatitude(latLng.latitude);
        mapCenterForIntroAnimation.setLongitude(latLng.longitude);

        ArrayList<MapAnnotation> dataList = new ArrayList<>();
        for (Marker marker: markerData.keySet())
        {
            dataList.add(markerData.get(marker));
        }
        ArrayList<MapAnnotation> annotationsToRemove = new ArrayList<>();
        closeAnnotationsToAddToMap.clear();
        for (MapAnnotation mapAnnotation: annotationsToAddToMap)
        {
            float dist = mapAnnotation.getDistance(mapCenterForIntroAnimation);
            if (dist<100000)
            {
                closeAnnotationsToAddToMap.add(mapAnnotation);
            }
            // skip annotations lying on top of a marker already on the map
            for (MapAnnotation alreadyOnMapMapAnotation: dataList)
            {
                if (mapAnnotation.getDistance(alreadyOnMapMapAnotation.getLocation())<20)
                {
                    annotationsToRemove.add(mapAnnotation);
                }
            }
        }
        // Removal happens after the loop, because removing from annotationsToAddToMap while
        // iterating over it would throw ConcurrentModificationException.
        for (MapAnnotation mapAnnotation: annotationsToRemove)
        {
            annotationsToAddToMap.remove(mapAnnotation);
            closeAnnotationsToAddToMap.remove(mapAnnotation);
        }
    }
    /**
     * Resets the stop flag and refills the queue from overlayItems. If no loop is scheduled, one
     * is posted to start after 1500 ms; otherwise the running loop continues with the queue that
     * initBeforeIntroAnim has just recomputed.
     */
    protected void startMarkerIntroAnim()
    {
        stopMarkerIntroAnimRequest = false;
        markerIntroAnimIndex = 0;
        annotationsToAddToMap.clear();
        annotationsToAddToMap.addAll(overlayItems);
        if (!markerIntroPostDelayedPending)
        {
            markerIntroPostDelayedPending = true;
            mapContainer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    initBeforeIntroAnim();
                    markerIntroAnimLoop();
                }
            }, 1500);
        }
        else
        {
            initBeforeIntroAnim();
        }


    }
    /**
     * Adds one marker per tick, every 10 ms, taking the last close annotation first and the last
     * of the full queue once no close ones remain. Because addMarker shrinks the queues on each
     * tick, the loop ends when they are empty or a stop was requested, and it clears the pending
     * flag so the next start schedules a fresh loop.
     */
    protected void markerIntroAnimLoop()
    {
        if (stopMarkerIntroAnimRequest)
        {
            markerIntroPostDelayedPending = false;
            return;
        }
        if (annotationsToAddToMap.size() == 0)
        {
            markerIntroPostDelayedPending = false;
            return;
        }

        if (closeAnnotationsToAddToMap.size() > 0)
        {
            MapAnnotation mapAnnot = closeAnnotationsToAddToMap.get(closeAnnotationsToAddToMap.size() - 1);
            addMarker(mapAnnot);
        }
        else
        {
            MapAnnotation mapAnnot = annotationsToAddToMap.get(annotationsToAddToMap.size() - 1);
            addMarker(mapAnnot);
        }

        markerIntroAnimIndex++;
        mapContainer.postDelayed(new Runnable() {
            @Override
            public void run() {
                markerIntroAnimLoop();
            }
        }, 10);
    }
    /**
     * Places a marker with the animator's initial icon and binds the animator to it. When the
     * animator is an animation, it is started and recorded in markerAnims. Removing the annotation
     * from both queues keeps the intro from adding it twice.
     */
    protected void addMarker(MapAnnotation mapAnnot)
    {
        LocationImageView locationImageView = new LocationImageView(getActivity(), mapAnnot.getPointLocation());
        com.oblavan.furetutils.animation.MarkerAnimator markerAnimator = mapAnnot.getMarkerAnimator();
        MarkerOptions options = new MarkerOptions().position(mapAnnot.getLatLng()).icon(markerAnimator.getInitialBitmapDescriptor());
        Marker mk = googleMap.addMarker(options);
        markerAnimator.setMarker(mk);

        if (markerAnimator.isAnimation())
        {
            // Any animator already stored under this marker is stopped before it is replaced.
            if (markerAnims.containsKey(mk))
            {
                markerAnims.get(mk).stop();
            }
            markerAnimator.start(getActivity());
            markerAnims.put(mk, markerAnimator);
        }
        markerData.put(mk, mapAnnot);

        annotationsToAddToMap.remove(mapAnnot);
        closeAnnotationsToAddToMap.remove(mapAnnot);
    }
    public void annotationsChanged()
    {
        // onMapReady adds the annotations once the map is delivered.
        if (googleMap==null) return;
        updateMapAnnotations(PlayingManager.getInstance().playedCircuit);
    }

    @Override
    public void event(String name, Intent intent)
    {
        // Dispatches broadcast actions: rebuild the markers, recenter, frame the annotations, or
        // pause and resume when the map tab is hidden or shown.
        if (name.equals("com.oblavan.base.ANNOTATIONS_CHANGED"))
        {
            annotationsChanged();
        }
        else if (name.equals("com.oblavan.base.MAP_RECENTER_INTENT"))
        {
            requestRecenter();
        }
        else if (name.equals("com.oblavan.base.MAP_SET_MAP_ANNOTATIONS_REGION_INTENT"))
        {
            setAnnotationsRegion();
        }
        else if (name.equals("com.oblavan.base.MAP_TAB_HIDDEN_INTENT"))
        {
            // Hiding the tab also closes the info window that was tapped last.
            if (lastInfoWindowMarker!=null)
            {
                lastInfoWindowMarker.hideInfoWindow();
            }
            pause();
        }
        else if (name.equals("com.oblavan.base.MAP_TAB_SHOWN_INTENT"))
        {
            resume();

        }
    }
    protected void checkRecenter()
    {
        // Does nothing until the map has loaded; onMapLoaded calls this again, so an earlier
        // request is served then.
        if (!googleMapLoaded) return;

        if (needRecenter)
        {
            recenterActually();
        }

    }
    protected void recenterActually()
    {
        // The flag is cleared first, so each request moves the camera once.
        needRecenter = false;
        setAnnotationsRegion();
    }
    public void requestRecenter()
    {
        // While paused, the move waits for resume, which calls checkRecenter.
        needRecenter = true;
        if (!paused)
        {
            checkRecenter();
        }
    }
    public MapAnnotation getData(Marker marker)
    {
        // Returns null for markers not in markerData, such as the player marker.
        return markerData.get(marker);
    }

    @Override
    public void onLocationChanged(Location location)
    {
        // Stored before the null check so the fix is not lost while the map is still loading; the
        // player marker is created on first use, anchored at its center, and moved on every later
        // fix.
        lastLocation = location;
        if (googleMap==null)
        {
            return;
        }
        if (locationMarker==null)
        {
            locationMarker = googleMap.addMarker(new MarkerOptions().position(new LatLng(location.getLatitude(), location.getLongitude())).anchor(0.5f,0.5f).icon(BitmapDescriptorFactory.fromResource(Settings.getDrawableId("jdp_playerlocation"))));
        }
        locationMarker.setPosition(new LatLng(location.getLatitude(), location.getLongitude()));
    }

    /**
     * Provider status and enable or disable events are not used.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras)
    {

    }

    @Override
    public void onProviderEnabled(String provider)
    {

    }

    @Override
    public void onProviderDisabled(String provider)
    {

    }


}
