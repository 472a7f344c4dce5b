/*
 * Maps a URI's last path segment to a drawable of the same base name, copies that resource into
 * the cache directory on the first request, and returns the cached file for the parent's openFile.
 */
package com.oblavan.base;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Serves the app's own drawables to WebViews: content://<package>.resources/jdp_videoplay.png
 * gives the drawable jdp_videoplay, copied once into the cache folder.
 */
public class LocalResourcesContentProvider extends LocalContentProvider {

	@Override
	protected File getFile(Uri uri) throws FileNotFoundException {
		Context context = getContext();
		String fileName = uri.getLastPathSegment();
		File file = new File(context.getCacheDir(), fileName);
		// A cached copy is reused as is, so later requests skip the resource lookup and copy.
		if (!file.exists()) {
			int dot = fileName.lastIndexOf('.');
			// "jdp_videoplay.png" has its dot at 13, so the lookup name is "jdp_videoplay". A name
			// with no dot, or with its only dot first, is looked up whole.
			int id = context.getResources().getIdentifier(dot > 0 ? fileName.substring(0, dot) : fileName, "drawable", context.getPackageName());
			if (id == 0)
				throw new FileNotFoundException(fileName);
			try (InputStream in = context.getResources().openRawResource(id); FileOutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) > 0)
					out.write(buffer, 0, n);
			} catch (IOException e) {
				// The partial copy is removed so that exists() does not make a later request serve
				// a truncated file.
				file.delete();
				throw new FileNotFoundException(fileName);
			}
		}
		return file;
	}
}
