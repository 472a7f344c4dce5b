/*
 * Plays a flat-picture "tap the right spots" answer. Taps become fractions of the picture and go
 * to a ClickableImageController, built from the answer's first correct answer and its saved state,
 * which calls back here for each kind of zone. Each zone the controller reports to the delegate
 * goes through showMessage, which locks further taps through pendingZone until messageOver either
 * ends the answer or unlocks. Marks and the wrong-tap count are written back to the answer's
 * controller after each tap.
 */
package com.oblavan.base.components.riddles;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import com.oblavan.base.gamelogic.PointID;
import com.oblavan.base.gamelogic.RiddleAnswerController;
import com.oblavan.furetutils.CircuitFileManager;
import com.oblavan.furetutils.MeasureUtils;
import com.oblavan.furetutils.Point2D;

import java.io.File;
import java.util.ArrayList;

/**
 * The flat picture of a "tap the right spots" answer (type 22, the current answer), played as
 * ClickableImageController says: right taps leave green marks, wrong ones red marks and cost a
 * life; the answer is right after maxwins right taps and wrong after maxfails wrong ones.
 */
public class ClickableSimpleImageView extends TouchImageView implements ClickableImageController.ClickableImageDelegate {

	public interface ClickableSimpleImageViewDelegate {
		void remainingLives(int nb);
	}

	ClickableSimpleImageViewDelegate livesDelegate;
	RiddleAnswer answer;
	ClickableImageController controller;
	Bitmap greenMark, redMark;
	ClickableImageController.Zone pendingZone = null;

	public ClickableSimpleImageView(Context context, AttributeSet attrs, ClickableSimpleImageViewDelegate livesDelegate) {
		super(context, attrs);
		this.livesDelegate = livesDelegate;
		answer = PlayingManager.getInstance().currentAnswer;
		controller = new ClickableImageController(answer.correctAnswers.get(0), answer.controller.state,
				new CircuitFileManager(Settings.getInstance().getCircuitBaseDirectory(answer.circuitRiddle.circuit)));
		greenMark = ((BitmapDrawable)Settings.getDrawableClone("jdp_greenclick")).getBitmap();
		redMark = ((BitmapDrawable)Settings.getDrawableClone("jdp_redclick")).getBitmap();
		if (controller.isSimpleImage())
			setBitmapWaitingLayout(BitmapFactory.decodeFile(((File)controller.getBackground()).getPath()));
		updateLives();
	}

	protected void updateLives() {
		// Each red mark counts as an attempt. Remaining lives are -1 when maxfails is 0 (no
		// limit); with maxfails 3 and 1 red mark they are 2, and they never go below 0.
		answer.controller.insideAttempts = controller.redPositions.size();
		if (livesDelegate != null)
			livesDelegate.remainingLives(controller.maxfails > 0 ? Math.max(0, controller.maxfails - controller.redPositions.size()) : -1);
	}

	@Override
	protected void tapped(MotionEvent event) {
		super.tapped(event);
		// one tap at a time: the next waits for the message of this one
		if (getDrawable() == null || pendingZone != null)
			return;
		PointF n = viewToImage(event.getX(), event.getY());
		// Taps beside the picture, such as on bars around a fitted image, are ignored; inside it,
		// coordinates are fractions like the zone positions.
		if (n.x >= 0 && n.x <= 1 && n.y >= 0 && n.y <= 1)
			controller.tapDetected(new Point2D(n.x, n.y), this);
	}

	/**
	 * Adds the zone's points, shows its message if any, then checks for the end.
	 */
	protected void showMessage(ClickableImageController.Zone zone) {
		pendingZone = zone;
		if (zone.addPointsWhenTapped > 0)
			answer.circuitRiddle.controller.addPoints(zone.addPointsWhenTapped);
		if (zone.showMessageWhenTapped != null) {
			// The dialog closes only through OK, so messageOver always follows and the tap lock is
			// released.
			new AlertDialog.Builder(getContext()).setMessage(zone.showMessageWhenTapped).setCancelable(false)
				.setPositiveButton(Settings.getString("jdp_OK"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						messageOver();
					}
				}).show();
		} else {
			// Deferred because the controller adds the green or red mark only after this delegate
			// call returns; the delay lets that mark and updateMarks land before the end is
			// checked.
			postDelayed(new Runnable() {
				@Override
				public void run() {
					messageOver();
				}
			}, 100);
		}
	}

	protected void messageOver() {
		Activity activity = (Activity)getContext();
		// Too many wrong taps are checked before enough right ones. When either ends the answer,
		// pendingZone stays set, so the picture takes no more taps; maxwins 0 never wins.
		if (controller.maxfails > 0 && controller.redPositions.size() >= controller.maxfails)
			answer.controller.wrongAnswer(activity, RiddleAnswerController.WrongUserInterfaceType.POPUP_INFO, -1, null);
		else if (controller.maxwins > 0 && controller.greenPositions.size() >= controller.maxwins)
			answer.controller.rightAnswer(activity, true, false, -1, true);
		else
			pendingZone = null;
	}

	// ClickableImageDelegate

	public boolean tappedZoneOKFirstTime(int zoneIndex, ClickableImageController.Zone zone, Point2D point) {
		showMessage(zone);
		return true;
	}

	/**
	 * A found zone tapped again does nothing and leaves taps unlocked.
	 */
	public void retappedSameZoneOK(int zoneIndex, ClickableImageController.Zone zone, Point2D point) {
	}

	public boolean tappedZoneKO(int zoneIndex, ClickableImageController.Zone zone, Point2D point) {
		showMessage(zone);
		return true;
	}

	/**
	 * Inactive zones still give their points and message but leave no mark and cost no life.
	 */
	public void tappedZoneINACTIVE(int zoneIndex, ClickableImageController.Zone zone, Point2D point) {
		showMessage(zone);
	}

	public void updateMarks() {
		// Saving the state after each tap keeps the marks and lives when the screen is closed and
		// reopened.
		answer.controller.state = controller.exportState();
		updateLives();
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (getDrawable() == null)
			return;
		drawMarks(canvas, controller.greenPositions, greenMark);
		drawMarks(canvas, controller.redPositions, redMark);
	}

	private void drawMarks(Canvas canvas, ArrayList<PointID> marks, Bitmap mark) {
		float half = MeasureUtils.dipToPixel(16);
		for (PointID n : marks) {
			// Marks are stored as picture fractions and mapped to the view at each draw, so they
			// follow zoom and pan; each is a 32-dip square centred on the tap.
			PointF p = imageToView(n.x, n.y);
			canvas.drawBitmap(mark, null, new RectF(p.x - half, p.y - half, p.x + half, p.y + half), null);
		}
	}
}
