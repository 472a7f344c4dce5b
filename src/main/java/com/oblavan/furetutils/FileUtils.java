package com.oblavan.furetutils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

/**
 * Reading assets and finding files.
 */
public class FileUtils {

	/** The text of an APK asset (UTF-8), or null when it is missing. */
	public static String assetToString(String name, Context context) {
		try (InputStream is = context.getAssets().open(name)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = is.read(buf)) > 0) out.write(buf, 0, n);
			return out.toString("UTF-8");
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Looks for a file called name in dir/subPath and, failing that, in its sub-folders (depth
	 * first). Returns null when there is none.
	 */
	public static File findFile(File dir, String subPath, String name) {
		File base = (subPath == null || subPath.length() == 0) ? dir : new File(dir, subPath);
		File f = new File(base, name);
		// A direct match wins over any deeper one.
		if (f.isFile()) return f;
		File[] children = base.listFiles();
		// listFiles gives null when base is not a readable directory.
		if (children == null) return null;
		for (File child : children) {
			if (child.isDirectory()) {
				// Sub-folders are searched without a subPath, at any depth, in the order listFiles
				// returns them.
				File found = findFile(child, "", name);
				if (found != null) return found;
			}
		}
		return null;
	}
}
