package com.oblavan.base;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.oblavan.base.data.Circuit;
import com.oblavan.base.network.CircuitDownloader;

import gameserver.GameServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.internal.bytecode.RobolectricInternals;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** Runs the app in its host, Robolectric: follows the activities it starts, lets time pass, shows what is on screen. */
public class AppRun {
	/**
	 * The app in a fresh process, with the game's server stand-in up. Frames come every 16 ms of
	 * the host's clock, as on a device, so a layout that asks for another one every frame doesn't spin.
	 */
	public static void host() throws Exception {
		// Must come before freshProcess: the app's classes read oblavan.server when their static
		// state is rebuilt.
		serve();
		freshProcess();
		// While paused, frames are posted on the looper at the frame delay instead of running at
		// once, so idle() moves them on.
		ShadowChoreographer.setPaused(true);
		ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
	}

	/**
	 * Null until the first startServer. After that it is kept, so each class loader starts the
	 * server only once.
	 */
	static String server;
	/** The folder of games the server stand-in serves. */
	static Path games;

	/**
	 * A new app process: the app's classes (instrumented by the host) get their static state back
	 * as at load time, since the host keeps one class loader for many tests; then the app starts.
	 */
	static void freshProcess() throws Exception {
		// Reads the compiled classes, so the main build must exist first. Only classes under
		// com/oblavan are reset.
		Path classes = new File("target/classes").toPath();
		try (java.util.stream.Stream<Path> paths = Files.walk(classes.resolve("com/oblavan"))) {
			for (Path p : (Iterable<Path>) paths::iterator) {
				String name = classes.relativize(p).toString();
				if (!name.endsWith(".class")) continue;
				// false loads the class without initializing it. For example,
				// com/oblavan/base/Settings.class gives com.oblavan.base.Settings; 6 is the length
				// of ".class".
				Class<?> c = Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false, AppRun.class.getClassLoader());
				if (c.isInterface() || c.getName().endsWith(".BuildConfig")) continue;
				try {
					// Only classes the host instrumented carry this method, and the others cannot
					// be reset.
					c.getDeclaredMethod("__staticInitializer__");
				} catch (NoSuchMethodException e) {
					continue;
				}
				RobolectricInternals.performStaticInitialization(c);
			}
		}
		// The application starts again on the reset state, as in a new process.
		app().onCreate();
	}

	/**
	 * Starts the game's server stand-in on this machine once, serving the app's game and the test
	 * games (src/test/resources/games), and points the app at it with its setting, -Doblavan.server,
	 * which the app's classes read when they start (again: each host's class loader has its own server).
	 */
	static void serve() throws IOException {
		if (server == null) startServer();
		System.setProperty("oblavan.server", server);
	}

	static void startServer() throws IOException {
		// The two folders are merged into one temporary copy. A test file replaces a game file of
		// the same path.
		games = Files.createTempDirectory("games");
		for (String from : new String[] {"src/main/game", "src/test/resources/games"}) {
			Path root = new File(from).toPath();
			if (!Files.isDirectory(root)) continue;
			try (java.util.stream.Stream<Path> paths = Files.walk(root)) {
				for (Path p : (Iterable<Path>) paths::iterator) {
					Path to = games.resolve(root.relativize(p).toString());
					if (Files.isDirectory(p)) Files.createDirectories(to);
					else Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		// Port 0 lets the system pick a free port, and the URL is built from the port it got.
		int port = GameServer.start(0, games.toFile()).getAddress().getPort();
		server = "http://127.0.0.1:" + port + "/game/";
	}

	/** The portal as the launcher shows it, with the server stand-in up and no game launched by itself. */
	public static PortalActivity portal() throws Exception {
		host();
		// Set before the portal starts, so that it launches no game by itself.
		PortalActivity.checkAutoLaunchOnlyOnce = true;
		return Robolectric.buildActivity(PortalActivity.class).setup().get();
	}

	/** Downloads a game from the server stand-in as the portal does, then launches it: the engine on its first screen. */
	public static EngineActivity playGame(int id) throws Exception {
		PortalActivity portal = portal();
		final Circuit[] got = new Circuit[1];
		final boolean[] done = new boolean[1];
		// The callback may bring null on failure, so done tells that it came at all.
		new CircuitDownloader(portal, id, "", 0, -1).asyncCircuitDownload(portal, 1, c -> { got[0] = c; done[0] = true; });
		waitFor(() -> done[0], 20000);
		if (got[0] == null) throw new AssertionError("game " + id + " not downloaded");
		PlayingManager.getInstance().launchGame(id, null, false);
		Activity next = startNext();
		// When the first screen started is not the engine, the test waits 3.5 s for the app to
		// start the engine after it.
		if (next.getClass() != EngineActivity.class) {
			idle(3500);
			next = startNext();
		}
		idle(500);
		return (EngineActivity) next;
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Lets the main looper run for that long. */
	public static void idle(long ms) {
		// Frame by frame, so that work posted while a frame is pending runs in time too.
		for (long t = 0; t < ms; t += 16) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(16, ms - t)));
	}

	/** Runs the main looper until the condition holds (background work, e.g. a download, goes on meanwhile). */
	public static void waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
		// Counted in steps: the app's clock is the host's, which moves only with idle().
		for (long waited = 0; !condition.getAsBoolean(); waited += 20) {
			// timeoutMs counts looper time in 20 ms steps, not wall-clock time: 20000 gives 1000
			// steps.
			if (waited > timeoutMs) throw new AssertionError("timed out");
			idle(20);
			// A real sleep, so that background threads such as downloads and the server move on
			// between looper steps.
			Thread.sleep(20);
		}
	}

	/** Waits for a request to the server stand-in that holds all these texts once decoded; returns it ("METHOD uri body"). */
	public static String received(String... parts) throws Exception {
		String[] found = new String[1];
		waitFor(() -> {
			// Locked because the server thread adds requests while this reads them.
			synchronized (GameServer.requests) {
				for (String request : GameServer.requests) {
					// Decoded, so parts can be written as plain text such as "&value=4&". The last
					// match is kept.
					String decoded = URLDecoder.decode(request, StandardCharsets.UTF_8);
					if (Arrays.stream(parts).allMatch(decoded::contains)) found[0] = decoded;
				}
			}
			return found[0] != null;
		}, 10000);
		return found[0];
	}

	/** The next activity the app asked to start, if any: started as Android would start it. */
	public static Activity startNext() {
		Intent intent = shadowOf(app()).getNextStartedActivity();
		// null when the app asked to start no activity.
		if (intent == null) return null;
		return start(intent);
	}

	@SuppressWarnings("unchecked")
	public static Activity start(Intent intent) {
		try {
			// Needs an explicit intent whose class is in this class loader.
			Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(c, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** Presses the main button of each dialog on screen, newest first, as a player reading them would; returns their messages. */
	public static String okDialogs() {
		StringBuilder texts = new StringBuilder();
		// At most 10 dialogs, so dialogs that keep opening others cannot loop forever.
		for (int i = 0; i < 10; i++) {
			android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
			if (d == null || !d.isShowing()) break;
			texts.append(texts(d.getWindow().getDecorView()));
			if (d instanceof android.app.AlertDialog && ((android.app.AlertDialog) d).getButton(android.content.DialogInterface.BUTTON_POSITIVE) != null
					&& ((android.app.AlertDialog) d).getButton(android.content.DialogInterface.BUTTON_POSITIVE).getVisibility() == View.VISIBLE)
				((android.app.AlertDialog) d).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
			else d.dismiss();
			// Time for the click's effect, which may show the next dialog.
			idle(1000);
		}
		return texts.toString();
	}

	/** The riddle page on top of the engine's current screen. */
	public static com.oblavan.base.components.riddles.RiddleView riddleView(EngineActivity engine) {
		return (com.oblavan.base.components.riddles.RiddleView) engine.getCurrentlyShownFlipperFragment().flipper.getCurrentView();
	}

	/** The first view of that type in the tree, or null. */
	public static <T extends View> T find(View v, Class<T> type) {
		// Visibility is checked only on the match itself, so children of a hidden group are still
		// searched.
		if (type.isInstance(v) && v.getVisibility() == View.VISIBLE) return type.cast(v);
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
			T found = find(((ViewGroup) v).getChildAt(i), type);
			if (found != null) return found;
		}
		return null;
	}

	/** Every text on screen: text views, and the pages loaded in web views (their tags dropped). */
	public static String texts(View v) {
		StringBuilder b = new StringBuilder();
		collect(v, b);
		return b.toString();
	}

	private static void collect(View v, StringBuilder b) {
		// A hidden view hides its whole subtree, unlike in find.
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) b.append(((TextView) v).getText()).append('\n');
		if (v instanceof WebView) {
			String html = page((WebView) v);
			// Style and script bodies go first, then tags become spaces and blanks collapse:
			// "<p>Hi</p><p>there</p>" gives "Hi there".
			if (html != null) b.append(html.replaceAll("(?s)<style.*?</style>|<script.*?</script>", "").replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim()).append('\n');
		}
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), b);
	}

	/** The page last loaded in a web view, as data or with a base URL. */
	public static String page(WebView w) {
		// A page loaded with a base URL is preferred, even if loadData was called after it.
		if (shadowOf(w).getLastLoadDataWithBaseURL() != null) return shadowOf(w).getLastLoadDataWithBaseURL().data;
		return shadowOf(w).getLastLoadData() == null ? null : shadowOf(w).getLastLoadData().data;
	}

	/** Draws the activity's window into target/screens/NAME.png. */
	public static File screenshot(Activity a, String name) throws Exception {
		View v = a.getWindow().getDecorView();
		// A fixed 480x800 layout, whatever the host's display.
		v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(bitmap));
		File f = new File("target/screens/" + name + ".png");
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}

	/** Prints the activity and its texts, and saves its picture. */
	public static void show(Activity a, String name) throws Exception {
		System.out.println("== " + name + ": " + a.getClass().getName() + " -> " + screenshot(a, name));
		System.out.println(texts(a.getWindow().getDecorView()));
	}
}
