package com.oblavan.furetutils.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * A page background made of three images scaled to the view's width: a top piece, a middle piece
 * repeated as often as needed, and a bottom piece. The pattern is drawn from the view's top and
 * ends offsetHeight above its bottom edge (offsetHeight is zero or negative: when the view is
 * placed below a header of height h, offsetHeight = -h keeps the pattern's end on the page end).
 */
public class BackgroundScrollView extends View {

	/**
	 * Zero or negative. Use -h for a header of height h.
	 */
	public int offsetHeight = 0;

	final Drawable top;
	final Drawable repeat;
	final Drawable bottom;

	public BackgroundScrollView(Context context, Drawable top, Drawable repeat, Drawable bottom) {
		super(context);
		this.top = top;
		this.repeat = repeat;
		this.bottom = bottom;
	}

	/** Height of d when scaled to width w. */
	static int scaledHeight(Drawable d, int w) {
		if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) return 0;
		// A 320x40 image at width 640 is 80 high.
		return Math.round((float) w * d.getIntrinsicHeight() / d.getIntrinsicWidth());
	}

	/**
	 * The smallest view height, at least minHeight, whose pattern ends on a whole middle piece:
	 * top + n x middle + bottom, minus offsetHeight. Returns whenUnknown while the view has no
	 * width yet or the middle piece has no size.
	 */
	public int getBestHeightForMinHeight(int minHeight, int whenUnknown) {
		int w = getWidth();
		int th = scaledHeight(top, w), rh = scaledHeight(repeat, w), bh = scaledHeight(bottom, w);
		// Checked after scaling, because a zero width gives all heights 0.
		if (w <= 0 || rh <= 0) return whenUnknown;
		int needed = minHeight + offsetHeight - th - bh;
		// minHeight 500, top 100, bottom 100, middle 80, offset 0: needed is 300 and n =
		// ceil(3.75) = 4, so the height is 520.
		int n = needed <= 0 ? 0 : (needed + rh - 1) / rh;
		return Math.max(minHeight, th + n * rh + bh - offsetHeight);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int w = getWidth();
		int end = getHeight() + offsetHeight;
		int th = scaledHeight(top, w), rh = scaledHeight(repeat, w), bh = scaledHeight(bottom, w);
		// Nothing is drawn before layout, or when the offset hides the whole pattern.
		if (w <= 0 || end <= 0) return;
		// On a view shorter than top plus bottom, the bottom piece starts right under the top
		// piece.
		int bottomY = Math.max(th, end - bh);
		if (rh > 0) {
			canvas.save();
			// The last middle piece is cut where the bottom piece starts.
			canvas.clipRect(0, th, w, bottomY);
			for (int y = th; y < bottomY; y += rh) {
				repeat.setBounds(0, y, w, y + rh);
				repeat.draw(canvas);
			}
			canvas.restore();
		}
		// Top and bottom are drawn after the middle, on top of it.
		if (th > 0) {
			top.setBounds(0, 0, w, th);
			top.draw(canvas);
		}
		if (bh > 0) {
			bottom.setBounds(0, bottomY, w, bottomY + bh);
			bottom.draw(canvas);
		}
	}
}
