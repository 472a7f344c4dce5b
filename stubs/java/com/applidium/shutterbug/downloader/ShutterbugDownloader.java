// Stand-in for Shutterbug's ShutterbugDownloader (library not served): fetches one image URL on a background thread and hands the stream to its listener.
package com.applidium.shutterbug.downloader;

import com.applidium.shutterbug.utils.DownloadRequest;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ShutterbugDownloader {
	public interface ShutterbugDownloaderListener {
		void onImageDownloadSuccess(ShutterbugDownloader downloader, InputStream inputStream, DownloadRequest imageRequest);

		void onImageDownloadFailure(ShutterbugDownloader downloader, DownloadRequest imageRequest);
	}

	final String url;
	final ShutterbugDownloaderListener listener;
	final DownloadRequest request;

	public ShutterbugDownloader(String url, ShutterbugDownloaderListener listener, DownloadRequest request) {
		this.url = url;
		this.listener = listener;
		this.request = request;
	}

	/**
	 * The listener is called on the download thread; the stream is closed after it returns.
	 */
	public void start() {
		new Thread() {
			@Override
			public void run() {
				HttpURLConnection c = null;
				try {
					c = (HttpURLConnection) new URL(url).openConnection();
					if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
						listener.onImageDownloadFailure(ShutterbugDownloader.this, request);
						return;
					}
					InputStream in = c.getInputStream();
					try {
						listener.onImageDownloadSuccess(ShutterbugDownloader.this, in, request);
					} finally {
						in.close();
					}
				} catch (Exception e) {
					listener.onImageDownloadFailure(ShutterbugDownloader.this, request);
				} finally {
					if (c != null) c.disconnect();
				}
			}
		}.start();
	}
}
