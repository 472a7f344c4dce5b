package com.oblavan.furetutils.animation;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Marker images for the map: a drawable (every frame of an AnimationDrawable) drawn into bitmaps
 * that fit in a maximum size, keeping the aspect ratio. Results are cached by key.
 */
public class ResizedBitmapDescriptors {
	private static final ResizedBitmapDescriptors INSTANCE = new ResizedBitmapDescriptors();

	/**
	 * Entries are never removed, and a cached list ignores the sizes passed later, so the key must
	 * identify both the image and its size.
	 */
	private final HashMap<String, List<BitmapDescriptor>> cache = new HashMap<>();

	public static ResizedBitmapDescriptors getInstance() {
		return INSTANCE;
	}

	/**
	 * The first call for a key builds the list; later calls return it whatever drawable they pass.
	 */
	public synchronized List<BitmapDescriptor> getBitmaps(String key, Drawable drawable, int maxWidth, int maxHeight) {
		List<BitmapDescriptor> list = cache.get(key);
		if (list == null) {
			list = new ArrayList<>();
			// One descriptor per frame, in frame order, so the indexes match the frames' durations
			// in MarkerAnimator.
			if (drawable instanceof AnimationDrawable) {
				AnimationDrawable animation = (AnimationDrawable) drawable;
				for (int i = 0; i < animation.getNumberOfFrames(); i++) {
					list.add(BitmapDescriptorFactory.fromBitmap(resize(animation.getFrame(i), maxWidth, maxHeight)));
				}
			}
			else {
				list.add(BitmapDescriptorFactory.fromBitmap(resize(drawable, maxWidth, maxHeight)));
			}
			cache.put(key, list);
		}
		return list;
	}

	/**
	 * The drawable's own size is its intrinsic one, else its bounds; it is drawn scaled to fit
	 * maxWidth x maxHeight and its bounds are put back afterwards.
	 */
	private static Bitmap resize(Drawable drawable, int maxWidth, int maxHeight) {
		Rect oldBounds = drawable.copyBounds();
		// A drawable with no intrinsic size, such as a colour, falls back to its bounds and then
		// to the maximum size.
		int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : oldBounds.width();
		int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : oldBounds.height();
		if (w <= 0 || h <= 0) {
			w = maxWidth;
			h = maxHeight;
		}
		// 200x100 fitted into 64x64: the scale is min(0.32, 0.64) = 0.32, which gives 64x32.
		float scale = Math.min((float) maxWidth / w, (float) maxHeight / h);
		// At least 1 px, because createBitmap rejects a size of 0.
		int width = Math.max(1, Math.round(w * scale));
		int height = Math.max(1, Math.round(h * scale));
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(new Canvas(bitmap));
		// The old bounds are put back so the caller's layout of the drawable is unchanged.
		drawable.setBounds(oldBounds);
		return bitmap;
	}
}
