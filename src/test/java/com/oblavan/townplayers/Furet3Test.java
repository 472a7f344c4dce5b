package com.oblavan.townplayers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TabWidget;

import com.oblavan.base.AppManager;
import com.oblavan.base.AppRun;
import com.oblavan.base.EngineActivity;
import com.oblavan.base.Furet2Test;
import com.oblavan.base.PlayingManager;
import com.oblavan.base.PortalActivity;
import com.oblavan.base.ProgressTest;
import com.oblavan.base.SearchActivity;
import com.oblavan.base.Settings;
import com.oblavan.base.components.portal.GameView;
import com.oblavan.base.data.Circuit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The Furet3 flavour: joining a session with its code, objects players hand on, the web catalogue and the player's games. */
@RunWith(RobolectricTestRunner.class)
public class Furet3Test {
	/** Taps the join button and submits that session code. */
	static void join(Furet3JoinView view, String code) {
		// The code dialog is the latest alert dialog shown.
		view.joinButton.performClick();
		AlertDialog entry = ShadowAlertDialog.getLatestAlertDialog();
		AppRun.find(entry.getWindow().getDecorView(), EditText.class).setText(code);
		entry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void joinWithASessionCodeOpensItsGame() throws Exception {
		PortalActivity portal = Furet2Test.flavour(AppManager.APPLICATION_FURET3, false);
		final SearchActivity search = (SearchActivity) portal.getLocalActivityManager().getCurrentActivity();
		Furet3JoinView joinView = (Furet3JoinView) search.flipper.getCurrentView();

		join(joinView, "999");
		// The lookup is asynchronous; waits up to 20 seconds for its toast.
		AppRun.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 20000);
		assertEquals("No game found.", ShadowToast.getTextOfLatestToast());
		// An unknown code leaves the join view showing.
		assertTrue(search.flipper.getCurrentView() == joinView);

		join(joinView, "5150");
		// A known code flips to that session's game view.
		AppRun.waitFor(() -> search.flipper.getCurrentView() instanceof GameView, 20000);
		assertTrue(AppRun.texts(search.flipper.getCurrentView()).contains("Team chase"));
	}

	/** Plays session game 9801 as that player (picked from the game's list); the engine on its riddle. */
	static EngineActivity playAs(int player) throws Exception {
		EngineActivity engine = AppRun.playGame(9801);
		// The game first asks which player this is; the index picks the list item, 0 for Ana, 1
		// for Bo.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(player);
		return engine;
	}

	@Test
	public void anObjectOnePlayerGivesReachesTheOtherRole() throws Exception {
		// Ana (red team) finds a letter for the blue team: it is sent, not kept.
		EngineActivity engine = playAs(0);
		ProgressTest.type(engine, "fountain");
		AppRun.okDialogs();
		// The send carries session 5150, game 9801, player 31, object 11 and destination role 2.
		AppRun.received("r=f3/sendobject", "session_id=5150&circuit_id=9801&player_id=31&object_id=11&dest_role_id=2");
		Circuit ana = PlayingManager.getInstance().playedCircuit;
		// The queue empties once the object has gone out.
		AppRun.waitFor(() -> ana.controller.f3RemoteObjectsToSend.isEmpty(), 10000);
		assertFalse(ProgressTest.inBag(ana, "Sealed letter"));

		// Bo (blue team), on a phone that downloads the game anew, gets it at the next check.
		AppRun.portal();
		// Deleting the game makes the next play download it anew.
		Settings.getInstance().deleteCircuit(9801);
		playAs(1);
		// Lets 30 seconds pass so the periodic check runs.
		AppRun.idle(30000);
		AppRun.waitFor(() -> ProgressTest.inBag(PlayingManager.getInstance().playedCircuit, "Sealed letter"), 10000);
		// The message names the player who gave the object.
		assertTrue(AppRun.okDialogs().contains("Ana"));
	}

	/** Taps the tab with that title; returns the activity it shows. */
	static Activity tab(PortalActivity portal, String title) {
		TabWidget tabs = portal.getTabHost().getTabWidget();
		for (int i = 0; i < tabs.getTabCount(); i++) {
			View tab = tabs.getChildTabViewAt(i);
			// Every tab with that title is clicked; there is no break.
			if (AppRun.texts(tab).contains(title)) tab.performClick();
		}
		// Lets the tab's activity start before it is read.
		AppRun.idle(500);
		return portal.getLocalActivityManager().getCurrentActivity();
	}

	@Test
	public void catalogueAndMyGamesLoadTheirPages() throws Exception {
		PortalActivity portal = Furet2Test.flavour(AppManager.APPLICATION_FURET3, true);
		Activity catalogue = tab(portal, "Catalogue");
		assertEquals(Furet3ListWebActivity.START_URL, shadowOf(AppRun.find(catalogue.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl());
		Activity myGames = tab(portal, "My games");
		assertEquals(Furet3MyGamesWebActivity.START_URL, shadowOf(AppRun.find(myGames.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl());
	}
}
