package com.oblavan.base.network;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.oblavan.base.AppManager;
import com.oblavan.base.PopupManager;
import com.oblavan.base.Settings;
import com.oblavan.base.data.Circuit;
import com.oblavan.base.gamelogic.DynamicListManager;
import com.oblavan.furetutils.openudid.SimpleUDIDManager;
import com.oblavan.utils.Debug;
import com.oblavan.utils.Files;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.xml.parsers.SAXParserFactory;

import net.lingala.zip4j.core.ZipFile;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Downloads a circuit's zip from the server and unpacks it into filesDir/circuit<ID>/ the way
 * Settings.load unpacks a bundled zip (circuit<ID>.xml beside files/), then parses it and records
 * it as downloaded. Also re-parses an unpacked circuit for Settings.loadCircuit.
 */
public class CircuitDownloader {

	/**
	 * Base of the server's game downloads, web services and resources (icons, banners).
	 */
	public static String serverBaseUrlString = onServer("https://console.gamestudio.example/");

	/**
	 * The app's server URLs read the Java system property "oblavan.server" (e.g.
	 * "http://127.0.0.1:8765/game/"): when it is set, url's scheme and host give way to it
	 * ("https://host/index.php?r=x" becomes "http://127.0.0.1:8765/game/index.php?r=x"); unset, url stays.
	 */
	public static String onServer(String url) {
		// Read on every call, but serverBaseUrlString is computed once, when the class loads. The
		// property must therefore be set before then.
		String server = System.getProperty("oblavan.server");
		if (server == null || server.length() == 0) return url;
		if (!server.endsWith("/")) server += "/";
		// The regex strips the scheme, the host and one slash. A url that already starts with
		// server is left unchanged, so rewriting twice does nothing.
		return url.startsWith(server) ? url : server + url.replaceFirst("^[a-z]+://[^/]*/?", "");
	}

	public interface ResultCircuit {
		void resultCircuit(Circuit circuit);
	}

	Context context;
	int circuitId;
	String lang;
	int test;
	int playerId;
	Circuit circuit;

	public CircuitDownloader(Context context, int id, String lang, int test, int playerId) {
		this.context = context;
		this.circuitId = id;
		this.lang = lang;
		this.test = test;
		this.playerId = playerId;
	}

	public Circuit getCircuit() {
		return circuit;
	}

	File getCircuitDir() {
		return context.getFileStreamPath("circuit" + circuitId);
	}

	/**
	 * Parses circuit<ID>/circuit<ID>.xml into getCircuit(), which stays null if that fails. With
	 * keepState, the progress of previous is carried over to the new circuit.
	 */
	public void reParseXML(boolean keepState, Circuit previous) {
		// Cleared first so that any failure below leaves getCircuit() null.
		circuit = null;
		try {
			XMLReader rdr = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
			CircuitXMLHandler parser = new CircuitXMLHandler();
			rdr.setContentHandler(parser);
			InputStream in = new FileInputStream(new File(getCircuitDir(), "circuit" + circuitId + ".xml"));
			try {
				rdr.parse(new InputSource(in));
			} finally {
				in.close();
			}
			if (keepState && previous != null) {
				// The progress is copied before the circuit is published in the field, so callers
				// never see it without its state.
				parser.circuit.controller.copyState(previous);
			}
			circuit = parser.circuit;
		} catch (Exception e) {
			Debug.error("JDP_DOWNLOAD", "circuitID=" + circuitId + " e=" + e);
		}
	}

	/**
	 * mode 0: download and open; 1: download or update (progress kept when
	 * AppManager.KEEP_PROGRESS_CHECK_WHEN_UPDATE_CIRCUIT); 2: restart with fresh progress, from the
	 * unpacked files when the server can't be reached. The circuit, or null on failure, is handed
	 * to result on the UI thread, after Settings has recorded it as downloaded.
	 */
	public void asyncCircuitDownload(Activity activity, final int mode, final ResultCircuit result) {
		// Used to hand the result back to the main thread, since download() runs on a separate
		// thread.
		final Handler ui = new Handler(Looper.getMainLooper());
		PopupManager.getInstance().showWait(true);
		new Thread() {
			@Override
			public void run() {
				final boolean ok = download(mode);
				ui.post(new Runnable() {
					@Override
					public void run() {
						PopupManager.getInstance().showWait(false);
						if (ok) {
							// The circuit is recorded by Settings before result is called.
							Settings.getInstance().circuitDownloaded(circuit);
						} else {
							// Any failure hands null to result, even if a circuit had already been
							// parsed.
							circuit = null;
							String msg = Settings.getStringOrNull("jdp_CantReachServer");
							// The toast is shown only when the app defines jdp_CantReachServer.
							if (msg != null) Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
						}
						if (result != null) result.resultCircuit(circuit);
					}
				});
			}
		}.start();
	}

	boolean download(int mode) {
		File tmp = context.getFileStreamPath("tmp_download" + circuitId);
		try {
			Circuit previous = null;
			// Loaded before the unpacked files are replaced below, because loadCircuit reads those
			// files.
			if (mode == 1 && AppManager.KEEP_PROGRESS_CHECK_WHEN_UPDATE_CIRCUIT && Settings.getInstance().isCircuitOwnedAndDownloaded(circuitId)) {
				previous = Settings.getInstance().loadCircuit(circuitId, context);
			}
			// Leftovers from an earlier interrupted download are removed before starting.
			Files.deleteDirectory(tmp, true);
			tmp.mkdirs();
			File zip = new File(tmp, "archive.zip");
			try {
				fetch(downloadUrl(), zip);
			} catch (IOException e) {
				// The partial zip is deleted so that the zip.exists() check below skips
				// extraction.
				zip.delete();
				// Only a restart (mode 2) with an already unpacked circuit can go on without a
				// download. It then re-parses the existing files.
				if (mode != 2 || !new File(getCircuitDir(), "circuit" + circuitId + ".xml").exists()) throw e;
			}
			if (zip.exists()) {
				new ZipFile(zip.getAbsolutePath()).extractAll(tmp.getAbsolutePath());
				File xml = new File(tmp, "circuit" + circuitId + ".xml");
				// This check comes before the old circuit directory is deleted, so a bad archive
				// leaves the installed circuit as it was.
				if (!xml.exists()) throw new IOException("no " + xml.getName() + " in the download");
				File base = getCircuitDir();
				Files.deleteDirectory(base, true);
				base.mkdirs();
				File files = new File(base, "files");
				// An archive without file_downloads still gets an empty files directory.
				if (!new File(tmp, "file_downloads").renameTo(files)) files.mkdirs();
				xml.renameTo(new File(base, xml.getName()));
			}
			// Progress is carried over only when previous was loaded, that is, in mode 1 with
			// KEEP_PROGRESS_CHECK_WHEN_UPDATE_CIRCUIT for an owned, downloaded circuit.
			reParseXML(previous != null, previous);
			if (circuit == null) return false;
			circuit.controller.updateAvailable = 0;
			// A restart also empties the circuit's list objects.
			if (mode == 2) DynamicListManager.getInstance().clearLists(circuitId);
			return true;
		} catch (Exception e) {
			Debug.error("JDP_DOWNLOAD", "circuitID=" + circuitId + " e=" + e);
			return false;
		} finally {
			// Runs on success and on failure, so the temporary directory never remains.
			Files.deleteDirectory(tmp, true);
		}
	}

	String downloadUrl() throws IOException {
		String url = serverBaseUrlString + "index.php?r=webservices/download&id=" + circuitId + "&test=" + test + "&player_id=" + playerId
				+ "&app=" + AppManager.getInstance().search_application
				+ "&device_id=" + URLEncoder.encode(SimpleUDIDManager.getInstance().getOpenUDID(), "UTF-8");
		// lang is sent only when it is set.
		if (lang != null) url += "&lang=" + URLEncoder.encode(lang, "UTF-8");
		return url;
	}

	static void fetch(String url, File target) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// Connect and read each time out after 15 s, which throws an IOException.
		c.setConnectTimeout(15000);
		c.setReadTimeout(15000);
		c.setUseCaches(false);
		try {
			// A status other than 200 throws before the target file is opened.
			if (c.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + c.getResponseCode() + " for " + url);
			OutputStream out = new FileOutputStream(target);
			try {
				copy(c.getInputStream(), out);
			} finally {
				out.close();
			}
		} finally {
			c.disconnect();
		}
	}

	static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[16384];
		int n;
		while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
		// Only the input stream is closed here; the caller closes out.
		in.close();
	}

	/**
	 * POSTs a form (keys and values in turn, plus device_id and app) to the web service
	 * serverBaseUrlString + "index.php?r=" + route and returns the reply body.
	 */
	public static String serverPost(String route, String... keysAndValues) throws IOException {
		StringBuilder body = new StringBuilder("device_id=" + URLEncoder.encode(SimpleUDIDManager.getInstance().getOpenUDID(), "UTF-8")
				+ "&app=" + URLEncoder.encode(AppManager.getInstance().search_application, "UTF-8"));
		// The arguments are read as pairs. An unpaired trailing key is ignored, and a null value
		// is sent as "".
		for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
			body.append('&').append(URLEncoder.encode(keysAndValues[i], "UTF-8")).append('=')
					.append(URLEncoder.encode(keysAndValues[i + 1] == null ? "" : keysAndValues[i + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL(serverBaseUrlString + "index.php?r=" + route).openConnection();
		c.setConnectTimeout(15000);
		c.setReadTimeout(15000);
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try {
			OutputStream out = c.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			// HttpURLConnection throws an IOException here on an error status, so only successful
			// replies are returned.
			copy(c.getInputStream(), reply);
			return reply.toString("UTF-8");
		} finally {
			c.disconnect();
		}
	}
}
