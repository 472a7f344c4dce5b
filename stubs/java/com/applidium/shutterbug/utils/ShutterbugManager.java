// Stand-in for Shutterbug's ShutterbugManager (library not served): fetches image URLs, keeps them in a disk cache (cacheDir/shutterbug) and hands back bitmaps on the UI thread.
package com.applidium.shutterbug.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.applidium.shutterbug.downloader.ShutterbugDownloader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

public class ShutterbugManager {
	public interface ShutterbugManagerListener {
		void onImageSuccess(ShutterbugManager imageManager, Bitmap bitmap, String imageUrl);

		void onImageFailure(ShutterbugManager imageManager, String imageUrl);
	}

	static ShutterbugManager shared;

	final File cacheDir;
	final Handler ui = new Handler(Looper.getMainLooper());

	ShutterbugManager(Context context) {
		cacheDir = new File(context.getCacheDir(), "shutterbug");
		cacheDir.mkdirs();
	}

	public static synchronized ShutterbugManager getSharedImageManager(Context context) {
		if (shared == null) shared = new ShutterbugManager(context.getApplicationContext());
		return shared;
	}

	File cacheFile(String url) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(url.getBytes("UTF-8"));
			return new File(cacheDir, String.format("%040x", new BigInteger(1, digest)));
		} catch (Exception e) {
			return new File(cacheDir, "" + url.hashCode());
		}
	}

	public boolean isImageDiskCached(String url) {
		return cacheFile(url).exists();
	}

	/**
	 * Shows url through listener, from the disk cache when it is there.
	 */
	public void download(String url, ShutterbugManagerListener listener) {
		final DownloadRequest request = new DownloadRequest(url, listener, -1, -1);
		// Each call reads the disk file or fetches anew, with no in-memory bitmap cache and no
		// sharing of one fetch between requests for the same URL, both of which the library's
		// manager has.
		if (isImageDiskCached(url)) {
			new Thread() {
				@Override
				public void run() {
					deliver(request);
				}
			}.start();
		} else {
			new ShutterbugDownloader(url, new ShutterbugDownloader.ShutterbugDownloaderListener() {
				@Override
				public void onImageDownloadSuccess(ShutterbugDownloader downloader, InputStream inputStream, DownloadRequest imageRequest) {
					handleInputStream(downloader, inputStream, imageRequest);
				}

				@Override
				public void onImageDownloadFailure(ShutterbugDownloader downloader, DownloadRequest imageRequest) {
					deliver(imageRequest);
				}
			}, request).start();
		}
	}

	/**
	 * Stores a downloaded image in the disk cache, then hands its bitmap to the request's listener.
	 */
	public void handleInputStream(ShutterbugDownloader downloader, InputStream inputStream, DownloadRequest request) {
		File file = cacheFile(request.url);
		File part = new File(file.getPath() + ".part");
		try {
			OutputStream out = new FileOutputStream(part);
			try {
				byte[] buf = new byte[16384];
				int n;
				while ((n = inputStream.read(buf)) != -1) out.write(buf, 0, n);
			} finally {
				out.close();
			}
			part.renameTo(file);
		} catch (Exception e) {
			part.delete();
		}
		deliver(request);
	}

	void deliver(final DownloadRequest request) {
		final Bitmap bitmap = decode(cacheFile(request.url), request.desiredWidth, request.desiredHeight);
		ui.post(new Runnable() {
			@Override
			public void run() {
				if (bitmap != null) {
					request.listener.onImageSuccess(ShutterbugManager.this, bitmap, request.url);
				} else {
					request.listener.onImageFailure(ShutterbugManager.this, request.url);
				}
			}
		});
	}

	static Bitmap decode(File file, int width, int height) {
		if (!file.exists()) return null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		if (width > 0 && height > 0) {
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(file.getPath(), options);
			options.inSampleSize = 1;
			while (options.outWidth / (options.inSampleSize * 2) >= width && options.outHeight / (options.inSampleSize * 2) >= height) {
				options.inSampleSize *= 2;
			}
			options.inJustDecodeBounds = false;
		}
		return BitmapFactory.decodeFile(file.getPath(), options);
	}
}
