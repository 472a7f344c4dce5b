package com.oblavan.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.oblavan.base.components.imagezoom.ImageZoomActivity;
import com.oblavan.base.components.imagezoom.LocationImageView;
import com.oblavan.base.components.imagezoom.OfflineMapGallery;
import com.oblavan.base.components.imagezoom.TouchImageView;
import com.oblavan.base.components.objects.BagObjectsView;
import com.oblavan.base.data.BagObject;
import com.oblavan.base.gamelogic.MapAnnotation;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Maps of game 9401 opened from the bag: the game map (type 7) and the offline maps (type 14),
 * with their annotations (reward types 21 and 10) and the player; the image zoom of a map picture;
 * a game with no map.
 */
@RunWith(RobolectricTestRunner.class)
public class GameMapTest {
	/** Game 9401, with the player at (43.5650, 4.0900). */
	static EngineActivity play() throws Exception {
		// The location permission and the last known fix are set before the game starts, so the
		// engine can place the player from its first screen.
		shadowOf(AppRun.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(43.5650);
		here.setLongitude(4.0900);
		here.setTime(System.currentTimeMillis());
		// This is the player's position that every later assertion compares against: latitude
		// 43.5650, longitude 4.0900.
		shadowOf((LocationManager) AppRun.app().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		return AppRun.playGame(9401);
	}

	/** The game, its bag's map object with that title opened by a tap: the map it shows. */
	static EngineFlipperFragment openFromBag(EngineActivity engine, String title) throws Exception {
		engine.selectBag(false);
		AppRun.idle(1000);
		// After selectBag the flipper's current view is the bag, so this cast holds only once the
		// idle above has let it show.
		ListView list = ((BagObjectsView) engine.getCurrentlyShownFlipperFragment().flipper.getCurrentView()).bagListView;
		// The loop does not stop at the first match, so every bag object with this title gets a
		// tap. getChildAt counts laid-out rows, which matches position i only while the list shows
		// its first row.
		for (int i = 0; i < list.getCount(); i++)
			if (((BagObject) list.getItemAtPosition(i)).title.equals(title))
				list.performItemClick(list.getChildAt(i), i, i);
		// The map fragment and its view appear some time after the tap, so both are waited for.
		AppRun.waitFor(() -> engine.getMapFragment() != null && engine.getMapFragment().getView() != null, 5000);
		return engine.getMapFragment();
	}

	/**
	 * A tolerance of 1e-6 degree is about 0.1 m of latitude, so the positions must match exactly.
	 */
	static void assertAt(double lat, double lon, LatLng at) {
		assertEquals(lat, at.latitude, 1e-6);
		assertEquals(lon, at.longitude, 1e-6);
	}

	/** The marker of the annotation with that title on the map, or null. */
	static Marker marker(GameMapFragment fragment, GoogleMap map, String title) {
		// The player's marker has no annotation data, so getData returns null for it and it never
		// matches a title.
		for (Marker m : map.getMarkers())
			if (fragment.getData(m) != null && fragment.getData(m).getTitle().equals(title)) return m;
		return null;
	}

	@Test
	public void gameMapShowsAnnotationsAndThePlayerAndATapOpensWhatTheyPointTo() throws Exception {
		AppRun.host();
		EngineActivity engine = play();
		GameMapFragment fragment = (GameMapFragment) openFromBag(engine, "Town map");
		// The one-element array lets the async callback hand the map back to the test.
		final GoogleMap[] map = new GoogleMap[1];
		((MapFragment) fragment.getChildFragmentManager().findFragmentById(Settings.getResourceId("jdp_mapfragmentv2"))).getMapAsync(m -> map[0] = m);

		// one marker per annotation, and the player's
		AppRun.waitFor(() -> map[0] != null && map[0].getMarkers().size() == 3, 10000);
		// This looks up by title, so a renamed annotation makes it null and the next line fails.
		Marker lighthouse = marker(fragment, map[0], "The lighthouse");
		assertAt(43.5620, 4.0850, lighthouse.getPosition());
		assertAt(43.5610, 4.0840, marker(fragment, map[0], "The square").getPosition());
		// The only marker without data is the player's, and it must sit at the position set in
		// play().
		for (Marker m : map[0].getMarkers())
			if (fragment.getData(m) == null) assertAt(43.5650, 4.0900, m.getPosition());

		// "my position" centres the map on the player
		fragment.getView().findViewById(Settings.getResourceId("jdp_mypositionbutton")).performClick();
		// No wait comes before this check, so the button must move the camera before performClick
		// returns.
		assertAt(43.5650, 4.0900, map[0].getCameraPosition().target);

		// a tap on a marker shows its title; a tap on that opens the object's page
		assertTrue(AppRun.texts(map[0].performMarkerClick(lighthouse)).contains("The lighthouse"));
		map[0].performInfoWindowClick(lighthouse);
		AppRun.idle(1000);
		assertTrue(AppRun.texts(engine.getWindow().getDecorView()).contains("The lighthouse guards the harbour."));
	}

	/** The gallery's or viewer's view showing the player's icon. */
	static View player(ViewGroup layout) {
		// The player's icon is picked by the resource its drawable was made from, not by the
		// view's class.
		for (int i = 0; i < layout.getChildCount(); i++)
			if (layout.getChildAt(i) instanceof ImageView && ((ImageView) layout.getChildAt(i)).getDrawable() != null
					&& shadowOf(((ImageView) layout.getChildAt(i)).getDrawable()).getCreatedFromResId() == Settings.getDrawableId("jdp_playerlocation"))
				return layout.getChildAt(i);
		return null;
	}

	/** The markers over an offline map or a zoomed image, in the order of their annotations. */
	static ArrayList<LocationImageView> markers(ViewGroup layout) {
		ArrayList<LocationImageView> markers = new ArrayList<>();
		for (int i = 0; i < layout.getChildCount(); i++)
			if (layout.getChildAt(i) instanceof LocationImageView) markers.add((LocationImageView) layout.getChildAt(i));
		return markers;
	}

	@Test
	public void offlineMapShowsAnnotationsAndThePlayerAndATapOpensTheObject() throws Exception {
		AppRun.host();
		EngineActivity engine = play();
		OfflineMapFragment fragment = (OfflineMapFragment) openFromBag(engine, "Old map");
		// Placing the player needs a location fix and a layout pass, so the test waits until the
		// icon is visible.
		AppRun.waitFor(() -> fragment.gallery != null && player(fragment.gallery) != null && player(fragment.gallery).getVisibility() == View.VISIBLE, 10000);
		OfflineMapGallery gallery = fragment.gallery;
		assertTrue(AppRun.texts(gallery).contains("Harbour  1/2"));

		// the player (43.5650, 4.0900) is north-east of the lighthouse (43.5620, 4.0850) on the map
		ArrayList<LocationImageView> markers = markers(gallery);
		assertEquals(2, markers.size());
		LocationImageView lighthouse = null;
		for (LocationImageView m : markers)
			if (((MapAnnotation) m.getTag()).getTitle().equals("The lighthouse")) lighthouse = m;
		assertEquals(View.VISIBLE, lighthouse.getVisibility());
		// Longitude 4.0900 is greater than 4.0850, so the player lies further right.
		assertTrue(player(gallery).getTranslationX() > lighthouse.getTranslationX());
		// Latitude 43.5650 is greater than 43.5620, and screen Y grows downward, so the player
		// lies higher.
		assertTrue(player(gallery).getTranslationY() < lighthouse.getTranslationY());

		// a tap on a marker shows its title; a tap on that opens the object's page
		lighthouse.performClick();
		// The callout is the view added last, on top of the gallery.
		TextView callout = (TextView) gallery.getChildAt(gallery.getChildCount() - 1);
		assertEquals("The lighthouse", callout.getText().toString());
		callout.performClick();
		AppRun.idle(1000);
		assertTrue(AppRun.texts(engine.getWindow().getDecorView()).contains("The lighthouse guards the harbour."));

		// back on the map, the maps button lists the maps; the second one has no lighthouse
		engine.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AppRun.idle(1000);
		engine.getWindow().getDecorView().findViewWithTag("mapsbutton").performClick();
		// Position 1 is the second map, "Beach", as "2/2" confirms below.
		assertEquals("Beach", ((SideMenuTabActivity.DrawerMenuItem) engine.drawerList.getItemAtPosition(1)).title);
		engine.drawerList.performItemClick(null, 1, 1);
		AppRun.idle(1000);
		assertTrue(AppRun.texts(gallery).contains("Beach  2/2"));
		assertEquals(2, markers(gallery).size());
		// The annotations keep their views on this map but are hidden.
		for (LocationImageView m : markers(gallery))
			assertEquals(View.INVISIBLE, m.getVisibility());
	}

	@Test
	public void imageZoomShowsAMapImageWithAnnotationsAndThePlayer() throws Exception {
		AppRun.host();
		EngineActivity engine = play();
		// The image name comes first, then three latitude/longitude pairs spanning 43.55–43.58 and
		// 4.07–4.10. Both the player and the annotations fall inside that span.
		ImageZoomActivity.showImage(new String[] {"offmap.png", "43.5500", "4.0700", "43.5500", "4.1000", "43.5800", "4.1000"});
		Activity zoom = AppRun.startNext();
		AppRun.idle(1000);
		// Child 0 of the content is the zoom layout, and its child 0 is the image.
		ViewGroup layout = (ViewGroup) ((ViewGroup) zoom.findViewById(android.R.id.content)).getChildAt(0);
		assertNotNull(((TouchImageView) layout.getChildAt(0)).getDrawable());
		ArrayList<LocationImageView> markers = markers(layout);
		assertEquals(2, markers.size());
		// the player (43.5650, 4.0900) is north-east of the lighthouse (43.5620, 4.0850)
		ViewGroup.MarginLayoutParams me = (ViewGroup.MarginLayoutParams) player(layout).getLayoutParams();
		// markers() keeps annotation order, so index 0 is the lighthouse and index 1 is the
		// square.
		ViewGroup.MarginLayoutParams lighthouse = (ViewGroup.MarginLayoutParams) markers.get(0).getLayoutParams();
		// In this viewer positions are set through margins, not translation.
		assertTrue(me.leftMargin > lighthouse.leftMargin);
		assertTrue(me.topMargin < lighthouse.topMargin);
		// a tap on a marker names it; OK jumps to its riddle
		markers.get(1).performClick();
		assertTrue(AppRun.okDialogs().contains("The square"));
		AppRun.waitFor(() -> AppRun.texts(engine.getWindow().getDecorView()).contains("Find the square."), 5000);
	}

	@Test
	public void aGameWithoutAMapSaysSoUntilATabIsChosen() throws Exception {
		EngineActivity engine = AppRun.playGame(9700);
		// as a map link does
		engine.showMap(true, true);
		AppRun.idle(500);
		assertTrue(AppRun.texts(engine.noMapFragment.getView()).contains(Settings.getString("jdp_MapUnavailable")));
		assertTrue(engine.noMapFragment.isVisible());
		engine.selectBag(false);
		AppRun.idle(500);
		// Choosing a tab hides the no-map message rather than removing it.
		assertTrue(engine.noMapFragment.isHidden());
	}
}
