/*
 * Exercises the portal's search tab against the game server: text searches, @ID queries, "!"
 * queries, failures reported by toast, and the search map. `searchTab` grants location, simulates
 * a fix, switches to test mode and captures the portal that restarts, storing it in `portal` for
 * the drawer checks. Searches go through the list's text field with the search editor action, and
 * each test then waits until the expected titles, toasts, markers or played game show up. The
 * banner test edits game 9201's xml and restores it afterwards.
 */
package com.oblavan.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;
import com.oblavan.base.components.portal.GameRowView;
import com.oblavan.base.components.portal.GameView;
import com.oblavan.base.components.portal.GamesView;
import com.oblavan.base.network.SearchDownloader;

import gameserver.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

/**
 * The portal's search (test mode shows it in this single-game app): by text, by @ID, "!" queries,
 * no result or no server, and the search map. Games 9201 and 9202 stand 0.5 m apart, 9203 apart.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class SearchTest {
	/**
	 * Set by searchTab to the portal started after test mode is on.
	 */
	PortalActivity portal;

	/** The portal switched to test mode, as the player would see it on return; the device has a fix. */
	SearchActivity searchTab(boolean map) throws Exception {
		AppRun.host();
		AppManager.SHOW_SEARCH_MAP = map; // the flavours with a search map have it on
		PortalActivity.checkAutoLaunchOnlyOnce = true;
		// The fix is only taken if the location permission is granted first.
		shadowOf(AppRun.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(43.6);
		here.setLongitude(4.0);
		here.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) AppRun.app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		ActivityController<PortalActivity> first = Robolectric.buildActivity(PortalActivity.class).setup();
		// Test mode is what shows the search tab in this app.
		Settings.getInstance().toggleTestMode();
		AppRun.okDialogs();
		// Pausing and resuming makes the portal start a new instance, which startNext returns.
		first.pause().resume();
		portal = (PortalActivity) AppRun.startNext();
		AppRun.idle(500);
		// The search tab's activity, hosted by the portal's local activity manager.
		return (SearchActivity) portal.getLocalActivityManager().getCurrentActivity();
	}

	static void search(GamesView games, String words) {
		// Clears earlier toasts, so toast() stays null until this search makes one.
		ShadowToast.reset();
		EditText field = AppRun.find(games, EditText.class);
		field.setText(words);
		// Submits the text as the keyboard's search key does.
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		AppRun.idle(100);
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void textSearchListsTheHitsAndATapOpensTheGamePage() throws Exception {
		SearchActivity tab = searchTab(false);
		GamesView games = (GamesView) tab.flipper.getCurrentView();
		search(games, "windmill");
		// Waiting for the last expected hit means the whole result list has been drawn.
		AppRun.waitFor(() -> AppRun.texts(games).contains("Vineyard walk"), 10000);
		String shown = AppRun.texts(games);
		assertTrue(shown.contains("Windmill trail"));
		assertFalse(shown.contains("Salt marsh ride"));

		ExpandableListView list = AppRun.find(games, ExpandableListView.class);
		// Converts child 0 of group 1 to its flat position before clicking.
		list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0)), 0);
		AppRun.idle(1000);
		View page = tab.flipper.getCurrentView();
		assertEquals(GameView.class, page.getClass());
		assertTrue(AppRun.texts(page).contains("Climb the hill of the old windmills."));

		tab.back();
		AppRun.idle(1000);
		assertEquals(games, tab.flipper.getCurrentView());
	}

	@Test
	public void aGameWithABannerShowsItAtTheBannersShape() throws Exception {
		SearchActivity tab = searchTab(false);
		// The banner is only drawn when this parameter is on.
		ParamsManager.getInstance()._cachedParams.put("SHOW_PORTAL_CELL_BANNER_IMAGES_IF_AVAILABLE", true); // the flavours with banners have it on
		Path xml = AppRun.games.resolve("circuit9201/circuit9201.xml");
		String first = Files.readString(xml);
		// Gives game 9201 a banner of 300 × 100.
		Files.writeString(xml, first.replace("<icon></icon>", "<icon></icon><portal_cell_banner>map.png</portal_cell_banner><portal_cell_banner_size>300x100</portal_cell_banner_size>"));
		try {
			GamesView games = (GamesView) tab.flipper.getCurrentView();
			search(games, "windmill");
			AppRun.waitFor(() -> AppRun.texts(games).contains("Vineyard walk"), 10000);
			AppRun.idle(500);
			GameRowView banner = AppRun.find(games, GameRowView.class);
			// The row keeps the banner's shape: a row 900 wide is 900 × 100 / 300 = 300 high.
			assertEquals(banner.getWidth() * 100 / 300, banner.getHeight());
		} finally {
			// Restores the xml even when an assertion fails, so other tests see the original game.
			Files.writeString(xml, first);
		}
	}

	@Test
	public void noResultOrNoServerKeepsTheListAndSaysSo() throws Exception {
		GamesView games = (GamesView) searchTab(false).flipper.getCurrentView();
		search(games, "windmill");
		AppRun.waitFor(() -> AppRun.texts(games).contains("Vineyard walk"), 10000);

		search(games, "zeppelin");
		AppRun.waitFor(() -> toast() != null, 10000);
		assertEquals(Settings.getString("jdp_NoResults"), toast());
		// A failed search leaves the previous hits on screen.
		assertTrue(AppRun.texts(games).contains("Vineyard walk"));

		// Points the search at an address the test expects to be unreachable.
		SearchDownloader.serverBaseUrlStringSearch = "http://127.0.0.1:1/index.php?r=search/query";
		search(games, "salt");
		AppRun.waitFor(() -> toast() != null, 10000);
		assertEquals(Settings.getString("jdp_CantReachServer"), toast());
		assertTrue(AppRun.texts(games).contains("Vineyard walk"));
	}

	@Test
	public void idQueriesFindOneGameAndABangQueryPlaysIt() throws Exception {
		GamesView games = (GamesView) searchTab(false).flipper.getCurrentView();
		search(games, "@ID9203");
		AppRun.waitFor(() -> AppRun.texts(games).contains("Salt marsh ride"), 10000);
		assertFalse(AppRun.texts(games).contains("Vineyard walk"));

		// An owned game is found without asking the server.
		GameServer.requests.clear();
		search(games, "@ID2637");
		AppRun.idle(1000);
		assertTrue(AppRun.texts(games).contains("Grande Motte treasure hunt"));
		assertFalse(AppRun.texts(games).contains("Salt marsh ride"));
		// The request would carry "@" encoded as %40.
		assertFalse(GameServer.requests.toString().contains("q=%40ID2637"));

		// "!" plays the only game found: 2637, already on the device.
		search(games, "!grande");
		// Waits until the single hit has been started as the played game.
		AppRun.waitFor(() -> PlayingManager.getInstance().playedCircuit != null, 10000);
		assertEquals(2637, PlayingManager.getInstance().playedCircuit.ID);
	}

	@Test
	public void mapShowsGamesAsMarkersAndATapOpensTheGamePage() throws Exception {
		SearchActivity tab = searchTab(true);
		tab.navBar.getFirstButtonWithTag("circuitsmapbutton").performClick();
		AppRun.idle(500);
		Mapv2SearchActivity mapTab = (Mapv2SearchActivity) portal.getLocalActivityManager().getCurrentActivity();
		GoogleMap[] map = new GoogleMap[1];
		((MapFragment) mapTab.getFragmentManager().findFragmentById(Settings.getResourceId("jdp_mapfragmentv2"))).getMapAsync(m -> map[0] = m);
		// Waiting for a known marker means the markers have been placed.
		AppRun.waitFor(() -> map[0] != null && markerAt(map[0], 43.5, 4.2) != null, 10000);

		// 9201 and 9202, 0.5 m apart, share one marker.
		ArrayList<com.oblavan.base.data.CircuitShort> both = mapTab.getMarkerData(markerAt(map[0], 43.7, 3.9));
		assertEquals(2, both.size());
		assertEquals(9202, both.get(1).ID);
		// 0.000005° of latitude is about 0.55 m, so 9202 gets no marker of its own.
		assertEquals(null, markerAt(map[0], 43.700005, 3.9));

		Marker salt = markerAt(map[0], 43.5, 4.2);
		map[0].performMarkerClick(salt);
		// A marker tap shows its info window; tapping that window opens the game page.
		map[0].performInfoWindowClick(salt);
		AppRun.idle(1000);
		assertTrue(AppRun.texts(mapTab.flipper.getCurrentView()).contains("Flamingos in the salt marsh."));

		// Two games under one marker: the player picks one from the side menu.
		mapTab.back();
		AppRun.idle(1000);
		map[0].performInfoWindowClick(markerAt(map[0], 43.7, 3.9));
		AppRun.idle(500);
		// Each game under the marker becomes one drawer entry.
		assertEquals(2, portal.drawerList.getAdapter().getCount());
		portal.drawerList.performItemClick(null, 1, 1);
		AppRun.idle(1000);
		assertTrue(AppRun.texts(mapTab.flipper.getCurrentView()).contains("Grapes and wine below the windmills."));
	}

	/**
	 * Compares coordinates exactly, so a marker must sit on the given values; returns null if none
	 * does.
	 */
	static Marker markerAt(GoogleMap map, double lat, double lon) {
		for (Marker m : map.getMarkers())
			if (m.getPosition().latitude == lat && m.getPosition().longitude == lon) return m;
		return null;
	}
}
