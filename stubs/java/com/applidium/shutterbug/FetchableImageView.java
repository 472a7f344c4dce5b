// Stand-in for Shutterbug's FetchableImageView (library not served): an ImageView that shows the image at a URL, through ShutterbugManager's disk cache.
package com.applidium.shutterbug;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.applidium.shutterbug.utils.ShutterbugManager;

public class FetchableImageView extends ImageView implements ShutterbugManager.ShutterbugManagerListener {
	String url;
	View progressView;

	public FetchableImageView(Context context) {
		super(context);
	}

	public FetchableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Fetches url and shows it; progressView, if any, is hidden once the image is there or failed.
	 */
	public void setImage(String url, View progressView) {
		cancel();
		this.url = url;
		this.progressView = progressView;
		ShutterbugManager.getSharedImageManager(getContext()).download(url, this);
	}

	/**
	 * A late result of the current fetch is then ignored.
	 */
	public void cancel() {
		url = null;
		progressView = null;
	}

	public void cancelCurrentImageLoad() {
		cancel();
	}

	@Override
	public void onImageSuccess(ShutterbugManager imageManager, Bitmap bitmap, String imageUrl) {
		if (imageUrl.equals(url)) {
			setImageBitmap(bitmap);
			done();
		}
	}

	@Override
	public void onImageFailure(ShutterbugManager imageManager, String imageUrl) {
		if (imageUrl.equals(url)) done();
	}

	void done() {
		if (progressView != null) progressView.setVisibility(View.GONE);
		url = null;
		progressView = null;
	}
}
