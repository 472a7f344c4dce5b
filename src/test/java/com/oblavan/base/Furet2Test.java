package com.oblavan.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RatingBar;

import com.oblavan.base.components.portal.GameRateActivity;
import com.oblavan.base.components.portal.GameViewF2;
import com.oblavan.base.components.riddles.RiddleView;
import com.oblavan.base.data.Circuit;
import com.oblavan.base.data.CircuitShort;
import com.oblavan.base.network.CircuitDownloader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.RobolectricInternals;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The Furet2 flavour: sign-in menu, the game page with its rating and comments, rating a finished game. */
@RunWith(RobolectricTestRunner.class)
public class Furet2Test {
	/**
	 * A fresh process of another flavour, started as the app starts one: AppManager's options back
	 * to their defaults, then its plugin entry sets the application id, runs the app's setup and
	 * opens the portal (with its tab bar in test mode). Returns the portal, with the server stand-in up.
	 */
	public static PortalActivity flavour(int application, boolean testMode) throws Exception {
		AppRun.host();
		// Reset after host(), whose app start may already have set them, so that the plugin entry
		// starts from the defaults.
		RobolectricInternals.performStaticInitialization(AppManager.class);
		// Set before launchPlugin, which opens the portal.
		Settings.getInstance().testMode = testMode;
		AppManager.getInstance().launchPlugin(AppRun.app(), application, AppManager.PLUGIN_NO, -1);
		// The portal is the activity that launchPlugin asked to start.
		return (PortalActivity) AppRun.startNext();
	}

	/** Opens the portal's side menu and taps the item with that title; false when there is none. */
	static boolean tapMenu(PortalActivity portal, String title) {
		portal.openOptionsMenu();
		ListView list = portal.drawerList;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((SideMenuTabActivity.DrawerMenuItem) list.getAdapter().getItem(i)).title.equals(title)) {
				list.performItemClick(null, i, i);
				return true;
			}
		}
		// The menu is left open only when an item was tapped.
		portal.closeMenu();
		return false;
	}

	/** The account the sign-in screen keeps once the player has signed in. */
	static void signedIn() {
		// commit writes at once, so the next opening of the menu sees the account.
		AppRun.app().getSharedPreferences("login", Context.MODE_PRIVATE).edit().putString("id", "maxime").putString("pwd", "owl").commit();
	}

	@Test
	public void menuSignsInAndOut() throws Exception {
		PortalActivity portal = flavour(AppManager.APPLICATION_FURET2, false);
		// Signed out at first: only "Sign in" is offered.
		assertFalse(tapMenu(portal, "Sign out"));
		assertTrue(tapMenu(portal, "Sign in"));
		assertEquals("ConnexionActivity", AppRun.startNext().getClass().getSimpleName());

		signedIn();
		assertFalse(tapMenu(portal, "Sign in"));
		assertTrue(tapMenu(portal, "Sign out"));
		// Signing out clears the kept account, so "Sign in" comes back.
		assertFalse(LocalLoginManager.getInstance().isLoggedIn());
		assertTrue(tapMenu(portal, "Sign in"));
	}

	@Test
	public void gamePageShowsRatingAndCommentsNeedSignIn() throws Exception {
		PortalActivity portal = flavour(AppManager.APPLICATION_FURET2, false);
		Activity search = portal.getLocalActivityManager().getCurrentActivity();
		final ExpandableListView list = AppRun.find(search.getWindow().getDecorView(), ExpandableListView.class);
		final int[] row = {-1};
		AppRun.waitFor(() -> {
			ExpandableListAdapter a = list.getExpandableListAdapter();
			// The adapter is null until the search results arrive. The flat position counts group
			// rows too.
			for (int g = 0; a != null && g < a.getGroupCount(); g++)
				for (int c = 0; c < a.getChildrenCount(g); c++)
					if (((CircuitShort) a.getChild(g, c)).ID == 9800) row[0] = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
			return row[0] >= 0;
		}, 20000);
		list.performItemClick(null, row[0], 0);
		AppRun.idle(1000);

		GameViewF2 page = AppRun.find(search.getWindow().getDecorView(), GameViewF2.class);
		String texts = AppRun.texts(page);
		for (String t : new String[] {"Owl quest", "Maxime", "Hard", "Comments"}) assertTrue(t, texts.contains(t));
		// Delta 0: exactly four stars.
		assertEquals(4f, AppRun.find(page, RatingBar.class).getRating(), 0f);

		Button comments = page.findViewById(Settings.getResourceId("jdp_comments"));
		comments.performClick();
		// Without an account, comments open the sign-in screen first.
		assertEquals("ConnexionActivity", AppRun.startNext().getClass().getSimpleName());
		signedIn();
		comments.performClick();
		assertTrue(AppRun.startNext().getIntent().getStringExtra("url").endsWith("gameid=77"));
	}

	/** Records the outside addresses asked for by the app's HttpURLConnection calls, and lets none through. */
	static class NoOutsideNetwork extends ProxySelector {
		/**
		 * Synchronized because proxy selection runs on the app's network threads.
		 */
		final List<String> asked = Collections.synchronizedList(new ArrayList<String>());

		public List<Proxy> select(URI uri) {
			if ("127.0.0.1".equals(uri.getHost()) || "localhost".equals(uri.getHost())) return Collections.singletonList(Proxy.NO_PROXY);
			asked.add(uri.toString());
			// The failing connection is recorded, and the last assertion reports every outside
			// address.
			throw new IllegalArgumentException("no outside network in tests");
		}

		public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {}
	}

	@Test
	public void finishedGameIsRated() throws Exception {
		NoOutsideNetwork fence = new NoOutsideNetwork();
		ProxySelector before = ProxySelector.getDefault();
		// The default selector is set for the whole JVM, so it is restored in finally.
		ProxySelector.setDefault(fence);
		try {
			PortalActivity portal = flavour(AppManager.APPLICATION_FURET2, false);
			final Circuit[] got = new Circuit[1];
			new CircuitDownloader(portal, 9800, "", 0, -1).asyncCircuitDownload(portal, 1, c -> got[0] = c);
			// No done flag here: a failed download leaves got empty and ends in a timeout.
			AppRun.waitFor(() -> got[0] != null, 20000);
			PlayingManager.getInstance().launchGame(9800, null, false);
			EngineActivity engine = (EngineActivity) AppRun.startNext();
			AppRun.idle(500);

			RiddleView riddle = AppRun.riddleView(engine);
			riddle.answer(0);
			AppRun.idle(500);
			AlertDialog entry = ShadowAlertDialog.getLatestAlertDialog();
			AppRun.find(entry.getWindow().getDecorView(), EditText.class).setText("owl");
			entry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			AppRun.idle(1000);
			// The messages of every dialog shown on the way are collected until the end of the
			// game.
			String said = AppRun.okDialogs();
			riddle.next();
			AppRun.idle(500);
			said += AppRun.okDialogs();
			assertTrue(said, said.contains("Congratulations"));

			// Four stars for the game, two for its difficulty, sent to the rating service.
			GameRateActivity rate = (GameRateActivity) AppRun.startNext();
			ViewGroup form = (ViewGroup) ((ViewGroup) rate.findViewById(android.R.id.content)).getChildAt(0);
			((RatingBar) form.getChildAt(1)).setRating(4);
			((RatingBar) form.getChildAt(3)).setRating(2);
			// Sending closes the form at once, and the requests go out after it.
			form.getChildAt(4).performClick();
			assertTrue(rate.isFinishing());
			// type=1 carries the game's stars, type=2 those of its difficulty.
			AppRun.received("/service/rate/9800?type=1&", "&value=4&");
			AppRun.received("/service/rate/9800?type=2&", "&value=2&");
			// The replies read, the player is told of no error, and nothing went to a fixed host.
			long read = System.currentTimeMillis() + 1000;
			// A real second, since waitFor counts looper steps: it gives the replies time to be
			// handled.
			AppRun.waitFor(() -> System.currentTimeMillis() > read, 5000);
			assertEquals(null, ShadowToast.getTextOfLatestToast());
			assertTrue(fence.asked.toString(), fence.asked.isEmpty());
		} finally {
			ProxySelector.setDefault(before);
		}
	}
}
