package com.oblavan.townplayers;

import static org.junit.Assert.assertEquals;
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
import com.oblavan.base.Furet2Test;
import com.oblavan.base.PortalActivity;
import com.oblavan.base.SearchActivity;
import com.oblavan.base.components.portal.GameView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The Furet3 flavour: joining a session with its code, the web catalogue and the player's games. */
@RunWith(RobolectricTestRunner.class)
public class Furet3Test {
	/** Taps the join button and submits that session code. */
	static void join(Furet3JoinView view, String code) {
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
		AppRun.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 20000);
		assertEquals("No game found.", ShadowToast.getTextOfLatestToast());
		assertTrue(search.flipper.getCurrentView() == joinView);

		join(joinView, "5150");
		AppRun.waitFor(() -> search.flipper.getCurrentView() instanceof GameView, 20000);
		assertTrue(AppRun.texts(search.flipper.getCurrentView()).contains("Team chase"));
	}

	/** Taps the tab with that title; returns the activity it shows. */
	static Activity tab(PortalActivity portal, String title) {
		TabWidget tabs = portal.getTabHost().getTabWidget();
		for (int i = 0; i < tabs.getTabCount(); i++) {
			View tab = tabs.getChildTabViewAt(i);
			if (AppRun.texts(tab).contains(title)) tab.performClick();
		}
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
