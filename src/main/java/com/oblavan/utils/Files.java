package com.oblavan.utils;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers: copy an asset, delete a folder, read a text file.
 */
public class Files {

	/** Copies an APK asset to destPath. Returns false (and logs) when it fails. */
	public static boolean copyAsset(AssetManager assets, String asset, String destPath) {
		// Overwrites destPath. A partial file can remain when the copy fails.
		try (InputStream in = assets.open(asset); OutputStream out = new FileOutputStream(destPath)) {
			byte[] buf = new byte[16384];
			int n;
			while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
			return true;
		} catch (IOException e) {
			Log.e("JDP_FILE", "copyAsset " + asset + " to " + destPath + ": " + e);
			return false;
		}
	}

	/** Deletes everything inside dir, and dir itself when alsoRoot. */
	public static void deleteDirectory(File dir, boolean alsoRoot) {
		// listFiles is null for a plain file or an unreadable folder, which then is only deleted
		// when alsoRoot.
		File[] children = dir.listFiles();
		if (children != null) {
			for (File f : children) {
				// Subfolders are emptied first so their own delete finds them empty. Failed
				// deletes are ignored.
				if (f.isDirectory()) deleteDirectory(f, true);
				else f.delete();
			}
		}
		if (alsoRoot) dir.delete();
	}

	/** The content of a file as UTF-8 text. */
	public static String getStringFromFile(File file) throws IOException {
		try (InputStream in = new FileInputStream(file)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[16384];
			int n;
			while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
			// Decoded only after all bytes are read, so a multi-byte character split across reads
			// stays whole.
			return out.toString("UTF-8");
		}
	}

	public static String getStringFromFile(String path) throws IOException {
		return getStringFromFile(new File(path));
	}
}
