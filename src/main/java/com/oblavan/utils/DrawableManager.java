package com.oblavan.utils;

import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import com.oblavan.base.Settings;
import com.oblavan.base.data.Circuit;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Loads images into views off the UI thread (keeping them by address), and sizes the images of
 * a page against the memory left.
 */
public class DrawableManager {

	/**
	 * Takes the first double-quoted src value of a tag. A single-quoted or unquoted src does not
	 * match.
	 */
	static final Pattern SRC = Pattern.compile("src\\s*=\\s*\"([^\"]*)\"");

	/**
	 * Every image that loads stays here under its address and serves later calls.
	 */
	protected final HashMap<String, Drawable> drawables = new HashMap<>();
	/** The address each view waits for, so a late image never lands in a reused view. */
	protected final WeakHashMap<ImageView, String> pending = new WeakHashMap<>();
	protected final Handler main = new Handler(Looper.getMainLooper());

	/**
	 * Full paths of the game files named by the src of each tag between open and close.
	 */
	public ArrayList<String> extractImageFullPaths(String html, String open, String close, Circuit circuit) {
		ArrayList<String> paths = new ArrayList<>();
		int pos = 0;
		// A tag with no close after it ends the scan. Tags without a src, or with an empty one,
		// are skipped.
		while ((pos = html.indexOf(open, pos)) >= 0) {
			int end = html.indexOf(close, pos);
			if (end < 0)
				break;
			Matcher m = SRC.matcher(html.substring(pos, end));
			if (m.find() && m.group(1).length() > 0)
				paths.add(Settings.getInstance().getFilesDirectory(circuit, m.group(1)).getPath());
			pos = end + close.length();
		}
		return paths;
	}

	/**
	 * Bytes the images take once decoded (4 a pixel) with that sample factor.
	 */
	public long getPrevisibleUsageInMemoryForImages(ArrayList<String> paths, int sampleFactor) {
		long total = 0;
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Only the sizes are read; no pixels are decoded.
		options.inJustDecodeBounds = true;
		for (String path : paths) {
			BitmapFactory.decodeFile(path, options);
			// Unreadable files count nothing. For example, 1000x800 at factor 2 counts 4*500*400 =
			// 800000 bytes.
			if (options.outWidth > 0)
				total += 4L * (options.outWidth / sampleFactor) * (options.outHeight / sampleFactor);
		}
		return total;
	}

	/**
	 * The smallest power of two sample factor (up to 64) that lets the images fit in the memory
	 * left once the reserved bytes are set aside.
	 */
	public int getBestImageSampleFactorForRemainingMemory(ArrayList<String> paths, long reserved) {
		Runtime rt = Runtime.getRuntime();
		// The memory left is the heap limit minus the heap in use minus reserved. It can be
		// negative, which drives the factor up to 64.
		long remaining = rt.maxMemory() - (rt.totalMemory() - rt.freeMemory()) - reserved;
		int factor = 1;
		// The factor doubles up to 64, and 64 is returned even when the images still do not fit.
		while (factor < 64 && getPrevisibleUsageInMemoryForImages(paths, factor) > remaining)
			factor *= 2;
		return factor;
	}

	/**
	 * Shows the image of a file path or URL in the view, loading it on a thread the first time.
	 */
	public void fetchDrawableOnThread(final String url, final ImageView imageView) {
		Drawable known;
		synchronized (drawables) {
			known = drawables.get(url);
		}
		if (known != null) {
			setImageDrawable(imageView, known);
			return;
		}
		// Recorded before the thread starts, so the result can be checked against the view's
		// latest request.
		pending.put(imageView, url);
		new Thread(new Runnable() {
			public void run() {
				final Drawable d = fetchDrawable(url);
				// A failed load is not cached, so the next call tries again, and the view keeps
				// its old image.
				if (d == null)
					return;
				synchronized (drawables) {
					drawables.put(url, d);
				}
				main.post(new Runnable() {
					public void run() {
						// Sets the image only when this view still waits for this address; a later
						// request or a direct set wins.
						if (url.equals(pending.get(imageView)))
							setImageDrawable(imageView, d);
					}
				});
			}
		}).start();
	}

	protected Drawable fetchDrawable(String url) {
		// An address with no scheme is taken as a local file path.
		if (!url.contains("://"))
			return Drawable.createFromPath(url);
		try (InputStream in = new URL(url).openStream()) {
			return Drawable.createFromStream(in, url);
		} catch (Exception e) {
			Log.e("DrawableManager", "cannot fetch " + url + ": " + e);
			return null;
		}
	}

	/**
	 * Sets the image and forgets any fetch the view still waits for.
	 */
	public void setImageDrawable(ImageView imageView, Drawable drawable) {
		// Clearing the wait stops a fetch that is still running from replacing this image.
		pending.remove(imageView);
		imageView.setImageDrawable(drawable);
	}
}
