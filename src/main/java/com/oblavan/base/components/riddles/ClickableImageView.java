package com.oblavan.base.components.riddles;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.oblavan.base.PlayingManager;
import com.oblavan.base.Settings;
import com.oblavan.base.components.imagezoom.TouchImageView;
import com.oblavan.base.data.RiddleAnswer;
import com.oblavan.base.gamelogic.RiddleAnswerController;
import com.oblavan.furetutils.MeasureUtils;
import com.oblavan.furetutils.Point2D;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * The picture of a clickable-image answer (type 9, the current answer). Its zones are the type-10
 * answers that follow it, in picture pixels; a zone whose first description is "OK" is a right
 * one. A tap in a zone answers that zone, a tap elsewhere is a wrong try of the picture's answer,
 * and the picture's answer is right once every right zone is found. Taps leave green or red marks.
 */
public class ClickableImageView extends TouchImageView {
	RiddleAnswer answer;
	/**
	 * Both stay 0 when the picture is missing or cannot be decoded, and tapped then ignores every
	 * tap.
	 */
	int pictureWidth, pictureHeight;
	Bitmap greenMark, redMark;
	/**
	 * Marks are fractions (0..1) of the picture, so they follow zoom and pan through imageToView.
	 */
	ArrayList<PointF> greens = new ArrayList<>();
	ArrayList<PointF> reds = new ArrayList<>();
	HashSet<RiddleAnswer> found = new HashSet<>();

	public ClickableImageView(Context context, String picture, AttributeSet attrs) {
		super(context, attrs);
		answer = PlayingManager.getInstance().currentAnswer;
		greenMark = ((BitmapDrawable)Settings.getDrawableClone("jdp_greenclick")).getBitmap();
		redMark = ((BitmapDrawable)Settings.getDrawableClone("jdp_redclick")).getBitmap();
		Bitmap b = (picture == null) ? null : BitmapFactory.decodeFile(PlayingManager.getInstance().getFilesDirectory(picture).getPath());
		if (b != null) {
			pictureWidth = b.getWidth();
			pictureHeight = b.getHeight();
			// zones found on an earlier visit keep their mark
			for (RiddleAnswer z : answer.controller.getZones()) {
				// Only right zones that are already over get a mark back, one at the centre of
				// each rect. Red marks are not restored.
				if (isRightZone(z) && z.controller.isOver()) {
					found.add(z);
					for (RectF r : z.controller.getZoneRects())
						greens.add(new PointF(r.centerX() / pictureWidth, r.centerY() / pictureHeight));
				}
			}
		}
		setBitmapWaitingLayout(b);
	}

	protected boolean isRightZone(RiddleAnswer zone) {
		return "OK".equals(zone.controller.getDescriptionFromIndex(0));
	}

	@Override
	protected void tapped(MotionEvent event) {
		super.tapped(event);
		if (pictureWidth == 0)
			return;
		PointF n = viewToImage(event.getX(), event.getY());
		// Taps outside the picture are ignored.
		if (n.x < 0 || n.x > 1 || n.y < 0 || n.y > 1)
			return;
		Activity activity = (Activity)getContext();
		// Zone rects are in picture pixels, so the fraction is scaled back. Example: 0.5 on a
		// 800-pixel-wide picture gives 400.
		Point2D pt = new Point2D(n.x * pictureWidth, n.y * pictureHeight);
		ArrayList<RiddleAnswer> zones = answer.controller.getZones();
		// The first zone hit decides the tap.
		for (RiddleAnswer z : zones) {
			if (!z.controller.zoneRectsHit(pt))
				continue;
			// A tap on a zone that is not open does nothing at all: no mark, and no wrong try of
			// the picture.
			if (!z.controller.isOpened())
				return;
			if (isRightZone(z)) {
				greens.add(n);
				found.add(z);
				invalidate();
				z.controller.rightAnswer(activity, true, true, -1, true);
				// found is a set, so a zone counts once however often it is tapped. Example: with
				// three right zones, the picture's answer is right after the third distinct one.
				int rightZones = 0;
				for (RiddleAnswer other : zones)
					if (isRightZone(other))
						rightZones++;
				// The isOpened check keeps the picture's answer from being given twice.
				if (found.size() >= rightZones && answer.controller.isOpened())
					answer.controller.rightAnswer(activity, true, true, -1, true);
			} else {
				reds.add(n);
				invalidate();
				z.controller.wrongAnswer(activity, RiddleAnswerController.WrongUserInterfaceType.POPUP_RETRY, -1, null);
			}
			return;
		}
		reds.add(n);
		invalidate();
		// the player stays on the picture: a retry popup would open it a second time
		if (answer.controller.isOpened())
			answer.controller.wrongAnswer(activity, RiddleAnswerController.WrongUserInterfaceType.POPUP_INFO, -1, null);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (getDrawable() == null)
			return;
		drawMarks(canvas, greens, greenMark);
		drawMarks(canvas, reds, redMark);
	}

	private void drawMarks(Canvas canvas, ArrayList<PointF> marks, Bitmap mark) {
		// Each mark is drawn as a square 32 dip wide, centred on the tap.
		float half = MeasureUtils.dipToPixel(16);
		for (PointF n : marks) {
			PointF p = imageToView(n.x, n.y);
			canvas.drawBitmap(mark, null, new RectF(p.x - half, p.y - half, p.x + half, p.y + half), null);
		}
	}
}
