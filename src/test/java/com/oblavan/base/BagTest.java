/*
 * Drives game 9700's bag the way a player would and checks what each tap shows or starts.
 * `openBag` starts the game, switches to the bag and stores the engine and the bag's flipper
 * fragment in fields, so every test must call it first. The helpers then work on whatever sits on
 * top of that flipper: `list` and `rows` read the list view on top, `tap` clicks a row by its
 * title, and `screen` gathers the window's texts. Opened objects are checked by the view pushed on
 * the flipper, the activity or intent they start, or the object's state in the played circuit.
 */
package com.oblavan.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;

import com.oblavan.base.components.objects.BagObjectsView;
import com.oblavan.base.components.objects.ChronoObjectView;
import com.oblavan.base.components.objects.HtmlObjectJavascriptInterface;
import com.oblavan.base.components.objects.HtmlObjectView;
import com.oblavan.base.components.objects.ImagePuzzleActivity;
import com.oblavan.base.components.objects.OverlayCameraObjectActivity;
import com.oblavan.base.data.BagObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The bag of game 9700: its list, each kind of object opened from it, and a dynamic list. */
@RunWith(RobolectricTestRunner.class)
public class BagTest {
	/**
	 * Set by openBag; tests read its window, menu and drawer through it.
	 */
	EngineActivity engine;
	/**
	 * The flipper fragment of the bag tab; `root(false)` on it returns to the top list between
	 * taps.
	 */
	EngineFlipperFragment bag;

	void openBag() throws Exception {
		engine = AppRun.playGame(9700);
		engine.selectBag(false);
		// Lets the tab switch settle before the shown fragment is read.
		AppRun.idle(500);
		bag = engine.getCurrentlyShownFlipperFragment();
	}

	/**
	 * Valid only while a BagObjectsView is the current view; with an object page on top the cast
	 * fails.
	 */
	ListView list() {
		return ((BagObjectsView) bag.flipper.getCurrentView()).bagListView;
	}

	/** The titles of the list on top of the bag. */
	List<String> rows() {
		List<String> titles = new ArrayList<>();
		// Reads `list()` again on each pass, so it always follows the list on top at that moment,
		// such as the nested Letters list.
		for (int i = 0; i < list().getCount(); i++) titles.add(((BagObject) list().getItemAtPosition(i)).shortTitle);
		return titles;
	}

	/** The player taps the row with this title in the list on top of the bag. */
	void tap(String title) {
		ListView list = list();
		// The title must be present in the list on top, because its position is used as both
		// position and id.
		int i = rows().indexOf(title);
		// performItemClick needs a row view, so one is built from the adapter for that position.
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		// Gives the push or the activity start time to happen before the test looks.
		AppRun.idle(1000);
	}

	String screen() {
		return AppRun.texts(engine.getWindow().getDecorView());
	}

	void assertShows(String text) {
		// Passes the whole screen text as the message, so a failure shows what was visible.
		assertTrue(screen(), screen().contains(text));
	}

	BagObject object(int id) {
		// Returns null once the object has left the bag, which the consume test relies on.
		return PlayingManager.getInstance().playedCircuit.controller.getObjectWithId(id);
	}

	@Test
	public void bagListsTheStartingObjectsAndOpensEachKind() throws Exception {
		openBag();
		assertEquals(Arrays.asList("Gold", "Ship log", "Letters", "Stopwatch", "Torn map", "My clues", "Old view", "Panorama", "Potion"), rows());

		// an object with no page of its own opens on its picture
		tap("Gold");
		assertTrue(bag.flipper.getCurrentView() instanceof HtmlObjectView);

		bag.root(false);
		tap("Ship log");
		assertTrue(bag.flipper.getCurrentView() instanceof HtmlObjectView);
		assertShows("The key lies under the anchor.");
		// Opening the page is enough to mark object 2 as viewed.
		assertTrue(object(2).controller.isViewed());

		bag.root(false);
		tap("Letters");
		// A group object pushes a second list, so `rows` now reads its children.
		assertEquals(Arrays.asList("First letter", "Second letter"), rows());

		bag.root(false);
		tap("Old view");
		Activity overlay = AppRun.startNext();
		assertEquals(OverlayCameraObjectActivity.class, overlay.getClass());
		assertTrue(AppRun.texts(overlay.getWindow().getDecorView()).contains("Old view"));

		// The overlay activity was only started, so the bag's list is still the one tapped.
		tap("Panorama");
		Intent panorama = shadowOf(AppRun.app()).getNextStartedActivity();
		assertTrue(panorama.getComponent().getClassName().contains(".panorama.Panorama"));
		// Only the intent is checked; its json extra carries the picture the panorama shows.
		assertTrue(panorama.getStringExtra("json").contains("map.png"));
	}

	@Test
	public void aFullScreenObjectOpensOnItsOwnScreenAndStaysWhenTheScreenTurns() throws Exception {
		openBag();
		tap("Letters");
		tap("Second letter");
		// Builds the activity from the started intent; the creator reaches it through the static
		// pendingCreator set by `start`.
		ActivityController<GenericFlipperActivity> full = Robolectric.buildActivity(GenericFlipperActivity.class, shadowOf(AppRun.app()).getNextStartedActivity()).setup();
		assertTrue(AppRun.texts(full.get().getWindow().getDecorView()).contains("Farewell."));
		RuntimeEnvironment.setQualifiers("+land");
		// The recreated activity takes its creator from getLastNonConfigurationInstance, so it
		// rebuilds the page instead of finishing.
		full.configurationChange();
		assertFalse(full.get().isFinishing());
		assertTrue(AppRun.texts(full.get().getWindow().getDecorView()).contains("Farewell."));
	}

	@Test
	public void consumingAPageObjectTakesItOutOfTheBag() throws Exception {
		openBag();
		tap("Potion");
		assertShows("Drink it");
		WebView page = AppRun.find(bag.flipper.getCurrentView(), WebView.class);
		// the page's button calls the bridge
		((HtmlObjectJavascriptInterface) shadowOf(page).getJavascriptInterface("JeuDePiste")).consume();
		AppRun.idle(500);
		assertTrue(AppRun.okDialogs().contains("It will leave your bag."));
		AppRun.idle(1000);
		// After consuming, the page is gone and the bag's list is back on top.
		assertTrue(bag.flipper.getCurrentView() instanceof BagObjectsView);
		assertFalse(rows().contains("Potion"));
		assertEquals(null, object(9));
	}

	@Test
	public void chronoCountsOnlyWhileRunning() throws Exception {
		openBag();
		tap("Stopwatch");
		Button toggle = AppRun.find((ChronoObjectView) bag.flipper.getCurrentView(), Button.class);
		assertShows("00:00:00.00");
		toggle.performClick();
		assertEquals("Stop", toggle.getText().toString());
		AppRun.idle(2000);
		// ticks wait for frames, so the running display may lag a little
		assertTrue(screen(), screen().matches("(?s).*00:00:0[12]\\.\\d\\d.*"));
		toggle.performClick();
		// Once stopped, the display shows the exact running time: 2.00 s.
		assertShows("00:00:02.00");
		AppRun.idle(3000);
		// Three more seconds pass without changing the display.
		assertShows("00:00:02.00");
		assertFalse(object(4).controller.isChronoStarted());
		// started again, it goes on from where it stopped
		toggle.performClick();
		AppRun.idle(1000);
		toggle.performClick();
		// 2 s from the first run plus 1 s from the second gives 03.00.
		assertShows("00:00:03.00");
	}

	@Test
	public void imagePuzzleIsSolvedBySwappingPieces() throws Exception {
		openBag();
		tap("Torn map");
		ImagePuzzleActivity puzzle = (ImagePuzzleActivity) AppRun.startNext();
		AppRun.idle(100);
		View board = ((ViewGroup) puzzle.findViewById(android.R.id.content)).getChildAt(0);
		// The object's state holds the piece order as nine comma-separated numbers.
		String[] order = object(5).controller.state.split(",");
		assertEquals(9, order.length);
		// the picture is square: the board is the largest centred square; the player swaps pieces until each is home
		float side = Math.min(board.getWidth(), board.getHeight()), left = (board.getWidth() - side) / 2, top = (board.getHeight() - side) / 2;
		// Puts piece number `cell` into cell `cell` with one swap per misplaced cell, so at most 8
		// swaps are made.
		for (int cell = 0; cell < 9; cell++) {
			int from = Arrays.asList(order).indexOf("" + cell);
			if (from == cell) continue;
			for (int c : new int[] {cell, from}) {
				// Centre of cell c: column c % 3, row c / 3; cell 5 lies at x = left + 2.5·side/3,
				// y = top + 1.5·side/3.
				float x = left + (c % 3 + 0.5f) * side / 3, y = top + (c / 3 + 0.5f) * side / 3;
				long now = SystemClock.uptimeMillis();
				board.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
				board.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
			}
			// Mirrors the swap in the local copy, so later lookups see the board's new order.
			order[from] = order[cell];
			order[cell] = "" + cell;
		}
		// After every swap the stored order is the identity.
		assertEquals("0,1,2,3,4,5,6,7,8", object(5).controller.state);
		assertEquals("Well done!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void dynamicListAddsRemovesAndExports() throws Exception {
		openBag();
		tap("Ship log");
		// On the Ship log page, this nav-bar button adds the object to the My clues list.
		View button = bag.navBar.getFirstButtonWithTag("dynamiclist6");
		button.performClick();
		bag.root(false);
		tap("My clues");
		assertEquals(Arrays.asList("Ship log"), rows());

		// The export entry is reached through the drawer that the options menu opens.
		engine.openOptionsMenu();
		ListView menu = engine.drawerList;
		for (int i = 0; i < menu.getCount(); i++)
			if (((SideMenuTabActivity.DrawerMenuItem) menu.getItemAtPosition(i)).title.equals("Export my clues"))
				menu.performItemClick(null, i, i);
		Intent send = shadowOf(AppRun.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The exported text is the list's only title.
		assertEquals("Ship log", send.getStringExtra(Intent.EXTRA_TEXT));

		bag.root(false);
		tap("Ship log");
		// Pressing the same button a second time takes the object out of the list again.
		bag.navBar.getFirstButtonWithTag("dynamiclist6").performClick();
		bag.root(false);
		tap("My clues");
		assertEquals(Arrays.asList(), rows());
	}
}
