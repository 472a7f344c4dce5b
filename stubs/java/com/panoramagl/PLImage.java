// Stand-in for PanoramaGL's PLImage: a bitmap, copied when asked.
package com.panoramagl;

import android.graphics.Bitmap;

public class PLImage {
	final Bitmap bitmap;

	public PLImage(Bitmap bitmap, boolean copy) {
		this.bitmap = copy ? bitmap.copy(bitmap.getConfig(), false) : bitmap;
	}
}
