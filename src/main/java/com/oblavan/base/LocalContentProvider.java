/*
 * Serves files by absolute path. openFile asks getFile for the File named by the URI's path and
 * opens it, and getType guesses the MIME type from the extension. Subclasses change only getFile
 * to map URIs to other files.
 */
package com.oblavan.base;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the game's files to WebViews: content://<package><absolute path> opens that file
 * read-only.
 */
public class LocalContentProvider extends ContentProvider {

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// The requested mode is not used: the descriptor is read-only in every case.
		return ParcelFileDescriptor.open(getFile(uri), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	protected File getFile(Uri uri) throws FileNotFoundException {
		return new File(uri.getPath());
	}

	@Override
	public String getType(Uri uri) {
		// The extension is lower-cased before lookup, so a path ending in "a.PNG" maps as "png",
		// to "image/png".
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()).toLowerCase());
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
