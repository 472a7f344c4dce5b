// Stand-in for Shutterbug's DownloadRequest (library not served): an image URL, who wants it, and the size it is wanted at (-1: as it is).
package com.applidium.shutterbug.utils;

public class DownloadRequest {
	final String url;
	final ShutterbugManager.ShutterbugManagerListener listener;
	final int desiredWidth;
	final int desiredHeight;

	public DownloadRequest(String url, ShutterbugManager.ShutterbugManagerListener listener, int desiredWidth, int desiredHeight) {
		this.url = url;
		this.listener = listener;
		this.desiredWidth = desiredWidth;
		this.desiredHeight = desiredHeight;
	}
}
