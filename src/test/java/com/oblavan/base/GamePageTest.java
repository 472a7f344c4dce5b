/*
 * Robolectric tests that drive a game's page in the portal's library through its shown texts, its
 * action button and its options menu. The helpers open the menu and tap items by title, fetch a
 * game's short info from the web service and push a GameView for it on the library, and click the
 * action button, idling so that dialogs and activity starts can run. The tests share the Settings
 * and PlayingManager singletons and the recorded GameServer.requests. The menu depends on the
 * game's state, so the action tap (download, buy) must come before the menu steps that need a
 * downloaded game.
 */
package com.oblavan.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.ListView;

import com.oblavan.base.components.portal.GameView;
import com.oblavan.base.data.CircuitShort;
import com.oblavan.base.network.WebSerivceManager;


import gameserver.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The game page: what it shows, its action button (download, buy, play) and its options menu (restart, update, delete). */
@RunWith(RobolectricTestRunner.class)
public class GamePageTest {
	/** Opens the options menu and returns its titles; with a title, taps that item as the player would. */
	static List<String> menu(SideMenuTabActivity a, String title) {
		// Opening the menu fills drawerList, so its adapter is read only after this call.
		a.openOptionsMenu();
		ListView list = a.drawerList;
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			titles.add(((SideMenuTabActivity.DrawerMenuItem) list.getAdapter().getItem(i)).title);
			// Each item whose title matches is clicked, so a repeated title is tapped more than
			// once; with a null title equals never matches and the menu is only read.
			if (titles.get(i).equals(title)) list.performItemClick(null, i, i);
		}
		// Gives the tap's dialogs and activity starts time to run before the caller checks them.
		AppRun.idle(500);
		return titles;
	}

	/**
	 * The library is the portal's current local activity; the cast fails if another activity is
	 * current.
	 */
	static LibraryActivity library(PortalActivity portal) {
		return (LibraryActivity) portal.getLocalActivityManager().getCurrentActivity();
	}

	/** The page of a game found on the server, pushed on the library as the search list pushes it, its icon fetched. */
	static GameView page(PortalActivity portal, int id) throws Exception {
		// A one-element array, because the callback lambda can only capture an effectively final
		// local; the callback fills slot 0.
		CircuitShort[] found = new CircuitShort[1];
		WebSerivceManager.getInstance().circuitGetShortInfo(id, c -> found[0] = c);
		AppRun.waitFor(() -> found[0] != null, 10000);
		GameView page = new GameView(library(portal), found[0], false, -1, null, false, "", -1);
		library(portal).push(page, false);
		// The icon arrives after the page is pushed, so this waits for its drawable; the tests
		// read the page only after the icon is there.
		AppRun.waitFor(() -> icon(page).getDrawable() != null, 10000);
		return page;
	}

	static ImageView icon(GameView page) {
		// The view id is looked up by its resource name through Settings.
		return (ImageView) page.findViewById(Settings.getResourceId("jdp_icon"));
	}

	static void tapAction(GameView page) {
		page.findViewById(Settings.getResourceId("jdp_action")).performClick();
		AppRun.idle(500);
	}

	@Test
	public void theSingleGamesPageInTheLibraryPlaysItAndCannotBeDeleted() throws Exception {
		PortalActivity portal = AppRun.portal();
		// At start the library's flipper already shows the page of game 2637, which the app holds;
		// its menu has no Delete.
		GameView page = (GameView) library(portal).flipper.getCurrentView();
		String shown = AppRun.texts(page);
		assertTrue(shown.contains("Grande Motte treasure hunt"));
		assertTrue(shown.contains("A short walk through La Grande-Motte"));
		assertTrue(shown.contains("Play"));
		assertNotNull(icon(page).getDrawable());
		assertEquals(List.of("Restart", "Update"), menu(portal, null));

		tapAction(page);
		Activity next = AppRun.startNext();
		// The tap may first start another activity; in that case, after 3500 ms of idling, the
		// next started activity must be the engine.
		if (next.getClass() != EngineActivity.class) {
			AppRun.idle(3500);
			next = AppRun.startNext();
		}
		assertEquals(EngineActivity.class, next.getClass());
		assertEquals(2637, PlayingManager.getInstance().playedCircuit.ID);
	}

	@Test
	public void aGamesPageDownloadsItThenPlaysIt() throws Exception {
		PortalActivity portal = AppRun.portal();
		GameView page = page(portal, 9100);
		String shown = AppRun.texts(page);
		assertTrue(shown.contains("Lake walk"));
		assertTrue(shown.contains("Two riddles by the lake."));
		assertTrue(shown.contains("Download"));
		// Game 9100 is not downloaded yet, so its menu is empty.
		assertEquals(List.of(), menu(portal, null));

		tapAction(page);
		EngineActivity engine = ProgressTest.nextEngine();
		assertTrue(Settings.getInstance().isCircuitOwnedAndDownloaded(9100));
		assertTrue(AppRun.texts(engine.getWindow().getDecorView()).contains("What lies below the town?"));
		// The same page switches its action from Download to Play once the game is owned and
		// downloaded.
		assertTrue(AppRun.texts(page).contains("Play"));
	}

	@Test
	public void aPaidGameAsksTheStoreAndStaysUnownedUntilBought() throws Exception {
		PortalActivity portal = AppRun.portal();
		GameView page = page(portal, 9101);
		assertTrue(AppRun.texts(page).contains("2.99 EUR"));
		tapAction(page);
		// While purchases fail, the tap shows this dialog, the game stays unowned and no download
		// request reaches the server.
		assertTrue(AppRun.okDialogs().contains("The purchase did not go through: purchases are not available"));
		assertFalse(Settings.getInstance().isCircuitOwned(9101));
		assertFalse(GameServer.requests.toString().contains("download&id=9101"));

		PurchaseManager.setTestPurchasesSucceed(true);
		tapAction(page);
		ProgressTest.nextEngine();
		assertTrue(Settings.getInstance().isCircuitOwnedAndDownloaded(9101));
	}

	@Test
	public void theOptionsMenuRestartsUpdatesAndDeletesADownloadedGame() throws Exception {
		PortalActivity portal = AppRun.portal();
		GameView page = page(portal, 9100);
		tapAction(page);
		// Solving the first riddle leaves progress; only then does the menu also offer Delete.
		ProgressTest.solve(ProgressTest.nextEngine(), "lake");
		assertEquals(List.of("Restart", "Update", "Delete"), menu(portal, null));

		menu(portal, "Restart");
		assertTrue(AppRun.okDialogs().contains("Restarting erases your progress"));
		ProgressTest.nextEngine();
		assertFalse(ProgressTest.riddle(PlayingManager.getInstance().playedCircuit, 10).controller.isConcluded());

		// The served game 9100 is at version 2 only inside this block, so the update is found here
		// and the file is restored afterwards.
		try (AutoCloseable update = ProgressTest.serveUpdate()) {
			menu(portal, "Update");
			ProgressTest.nextEngine();
			assertEquals(2, PlayingManager.getInstance().playedCircuit.versionNb);
		}

		menu(portal, "Delete");
		assertTrue(AppRun.okDialogs().contains("Delete this game and your progress in it?"));
		assertFalse(Settings.getInstance().isCircuitOwned(9100));
		assertFalse(new File(AppRun.app().getFilesDir(), "circuit9100").exists());
		// Once the game is deleted, the library shows the page of game 2637 again.
		assertTrue(AppRun.texts(library(portal).flipper.getCurrentView()).contains("Grande Motte treasure hunt"));
	}
}
