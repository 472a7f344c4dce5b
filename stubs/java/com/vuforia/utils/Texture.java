// Stand-in for the Vuforia samples' Texture: the size of an image read from the APK's assets or from a file (no GL upload).
package com.vuforia.utils;

import android.content.res.AssetManager;
import android.graphics.BitmapFactory;

import java.io.InputStream;

public class Texture {
	public int mWidth;
	public int mHeight;

	/** null when the asset is missing or not an image. */
	public static Texture loadTextureFromApk(String fileName, AssetManager assets) {
		BitmapFactory.Options o = bounds();
		try {
			InputStream in = assets.open(fileName, AssetManager.ACCESS_BUFFER);
			BitmapFactory.decodeStream(in, null, o);
			in.close();
		} catch (Exception e) {
			return null;
		}
		return of(o);
	}

	/** null when the file is missing or not an image; name only names it. */
	public static Texture loadTextureFromAbsolutePath(String path, String name) {
		BitmapFactory.Options o = bounds();
		BitmapFactory.decodeFile(path, o);
		return of(o);
	}

	private static BitmapFactory.Options bounds() {
		BitmapFactory.Options o = new BitmapFactory.Options();
		// Only the size is decoded; the samples' Texture also keeps the pixels.
		o.inJustDecodeBounds = true;
		return o;
	}

	private static Texture of(BitmapFactory.Options o) {
		if (o.outWidth <= 0)
			return null;
		Texture t = new Texture();
		t.mWidth = o.outWidth;
		t.mHeight = o.outHeight;
		return t;
	}
}
