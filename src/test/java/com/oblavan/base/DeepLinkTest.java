package com.oblavan.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;

import com.oblavan.base.components.portal.GameView;
import com.oblavan.base.components.portal.GameViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Links grandemotte://game?id=N and grandemotte://open?id=N (or a notification's circuit_id),
 * resolved through the manifest's intent filters, open that game's page or play an owned game;
 * a game link without a usable id says no game was found.
 */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {
	/** The activity Android would open for that link, started with it. */
	static Activity open(Intent link) {
		// Resolved through the manifest as the system would, so a missing intent filter fails
		// here.
		ActivityInfo info = AppRun.app().getPackageManager().resolveActivity(link, 0).activityInfo;
		// Made explicit because AppRun.start needs a component.
		link.setComponent(new ComponentName(info.packageName, info.name));
		return AppRun.start(link);
	}

	static Intent view(String uri) {
		// BROWSABLE, as a link from a browser carries, so the filters must accept it.
		return new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE);
	}

	@Test
	public void gameLinkShowsTheGamePageOrSaysNoneFound() throws Exception {
		AppRun.host();
		Activity page = open(view("grandemotte://game?id=9202"));
		assertEquals(GameViewActivity.class, page.getClass());
		AppRun.waitFor(() -> AppRun.texts(page.getWindow().getDecorView()).contains("Vineyard walk"), 10000);
		assertTrue(AppRun.texts(page.getWindow().getDecorView()).contains("Grapes and wine below the windmills."));

		Activity none = open(view("grandemotte://game?id=9299"));
		// The toast comes only after the server has answered.
		AppRun.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 10000);
		assertEquals(Settings.getString("jdp_NoResults"), ShadowToast.getTextOfLatestToast());
		assertEquals(null, AppRun.find(none.getWindow().getDecorView(), GameView.class));

		// A link whose id can't be read finds no game, and its screen closes.
		ShadowToast.reset();
		Activity bad = open(view("grandemotte://game?id=dune"));
		// Checked without waiting: an id that can't be read fails before any request.
		assertEquals(Settings.getString("jdp_NoResults"), ShadowToast.getTextOfLatestToast());
		assertTrue(bad.isFinishing());
	}

	@Test
	public void portalLinkShowsAGamePageAndANotificationTapPlaysAnOwnedGame() throws Exception {
		AppRun.host();
		PortalActivity portal = (PortalActivity) open(view("grandemotte://open?id=9203"));
		// The portal shows its tabs as local activities, and the current one holds the game page.
		FlipperActivity tab = (FlipperActivity) portal.getLocalActivityManager().getCurrentActivity();
		AppRun.waitFor(() -> AppRun.texts(tab.flipper.getCurrentView()).contains("Flamingos in the salt marsh."), 10000);
		assertEquals(GameView.class, tab.flipper.getCurrentView().getClass());

		// The app is running (its auto-launch done) when the player taps a notification for game 2637.
		PortalActivity.checkAutoLaunchOnlyOnce = true;
		Intent tap = new Intent(AppRun.app(), PortalActivity.class).putExtra("circuit_id", "2637");
		AppRun.start(tap);
		// The game is downloaded and launched in the background.
		AppRun.waitFor(() -> PlayingManager.getInstance().playedCircuit != null, 10000);
		assertEquals(2637, PlayingManager.getInstance().playedCircuit.ID);
	}
}

