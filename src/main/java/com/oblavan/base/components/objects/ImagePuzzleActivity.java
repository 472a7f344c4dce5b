/*
 * Runs a 3x3 swap puzzle on a bag object's picture. launch() parks the controller in a static
 * field that onCreate picks up. The picture is the controller's background drawable, rendered into
 * a 300x300 bitmap when it is not a bitmap. The piece order is read from the controller's state,
 * or shuffled into an unsolved order and written back, and every swap saves it again. PuzzleView
 * draws piece order[i] into cell i and turns a tap into a cell index for tapped().
 */
package com.oblavan.base.components.objects;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.oblavan.base.PlayingManager;
import com.oblavan.base.Settings;
import com.oblavan.base.gamelogic.BagObjectController;
import com.oblavan.utils.JDPEventLogger;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The picture game of a type-13 object: its picture cut in 3x3 pieces and shuffled; tapping two
 * pieces swaps them, until the picture is whole again. The order of the pieces is kept in the
 * object's state ("cell pieces", e.g. "2,0,1,..."), so the game resumes where it was left.
 */
public class ImagePuzzleActivity extends Activity {
	static final int SIDE = 3;
	// handed from launch() to the activity it starts
	static BagObjectController pendingController;
	BagObjectController controller;
	Bitmap picture;
	/**
	 * order[cell] is the piece drawn in that cell. Cells and pieces are both numbered row by row
	 * from 0 to 8, and the picture is whole when order[i] == i for every i.
	 */
	int[] order;
	/**
	 * -1 means no cell is picked yet; otherwise this holds the first tapped cell, waiting for the
	 * second.
	 */
	int selected = -1;

	public static void launch(BagObjectController controller) {
		pendingController = controller;
		Activity from = Settings.getInstance().topActivity();
		JDPEventLogger.getInstance().addEvent("Start ImagePuzzleActivity");
		from.startActivity(new Intent(from, ImagePuzzleActivity.class));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		controller = pendingController;
		// Without a controller handed over by launch(), there is nothing to play, so the activity
		// closes.
		if (controller == null) {
			finish();
			return;
		}
		Drawable d = controller.getObjectBackground();
		if (d instanceof BitmapDrawable) {
			picture = ((BitmapDrawable)d).getBitmap();
		} else {
			// A drawable that is not a bitmap is drawn into a 300x300 square; a null drawable
			// leaves the square blank.
			picture = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
			if (d != null) {
				d.setBounds(0, 0, 300, 300);
				d.draw(new Canvas(picture));
			}
		}
		order = readOrder(controller.state);
		if (order == null) {
			ArrayList<Integer> pieces = new ArrayList<>();
			for (int i = 0; i < SIDE * SIDE; i++)
				pieces.add(i);
			order = new int[SIDE * SIDE];
			// The shuffle repeats until the order is unsolved, so the game never starts with a
			// finished picture.
			do {
				Collections.shuffle(pieces);
				for (int i = 0; i < order.length; i++)
					order[i] = pieces.get(i);
			} while (isSolved());
			// Saving at once means reopening the game shows the same scramble.
			saveOrder();
		}
		setContentView(new PuzzleView(this));
	}

	/**
	 * The saved order, or null when the state holds none.
	 */
	protected int[] readOrder(String state) {
		// A null state gives zero parts, so the length check returns null.
		String[] parts = (state == null) ? new String[0] : state.split(",");
		if (parts.length != SIDE * SIDE)
			return null;
		int[] o = new int[parts.length];
		boolean[] seen = new boolean[parts.length];
		try {
			for (int i = 0; i < parts.length; i++) {
				o[i] = Integer.parseInt(parts[i].trim());
				// Numbers outside 0..8 and repeats are rejected, so any returned array holds each
				// piece exactly once. For example, "0,1,1,..." fails on the second 1.
				if (o[i] < 0 || o[i] >= o.length || seen[o[i]])
					return null;
				seen[o[i]] = true;
			}
		} catch (NumberFormatException e) {
			return null;
		}
		return o;
	}

	protected void saveOrder() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < order.length; i++)
			sb.append(i > 0 ? "," : "").append(order[i]);
		controller.state = sb.toString();
	}

	protected boolean isSolved() {
		for (int i = 0; i < order.length; i++)
			if (order[i] != i)
				return false;
		return true;
	}

	protected void tapped(int cell) {
		// Taps on a finished picture are ignored.
		if (isSolved())
			return;
		if (selected < 0) {
			selected = cell;
			return;
		}
		// The second tap swaps the pieces of the two cells. Tapping the same cell twice swaps it
		// with itself and just clears the selection.
		int piece = order[cell];
		order[cell] = order[selected];
		order[selected] = piece;
		selected = -1;
		saveOrder();
		if (isSolved())
			Toast.makeText(this, Settings.getString("jdp_Bravo"), Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onPause() {
		// Saves the played circuit's progress on leaving; every swap has already written the order
		// into the controller's state.
		PlayingManager.getInstance().savePlayedCircuitProgress();
		super.onPause();
	}

	/**
	 * Draws the pieces in their cells over the largest area of the picture's shape that fits.
	 */
	class PuzzleView extends View {
		Paint line = new Paint();

		PuzzleView(Context context) {
			super(context);
			setBackgroundColor(Color.BLACK);
			line.setStyle(Paint.Style.STROKE);
		}

		RectF board() {
			// Keeps the picture's shape. On a 1080x1920 view with a 300x200 picture, w=1080 and
			// h=720, centred with top=600. When h is taller than the view, the height is used and
			// the width is scaled down instead.
			float w = getWidth(), h = w * picture.getHeight() / picture.getWidth();
			if (h > getHeight()) {
				h = getHeight();
				w = h * picture.getWidth() / picture.getHeight();
			}
			float left = (getWidth() - w) / 2, top = (getHeight() - h) / 2;
			return new RectF(left, top, left + w, top + h);
		}

		RectF cell(RectF board, int i) {
			float cw = board.width() / SIDE, ch = board.height() / SIDE;
			// Cell i sits at column i%3 and row i/3; for example, cell 5 is column 2, row 1.
			return new RectF(board.left + (i % SIDE) * cw, board.top + (i / SIDE) * ch, board.left + (i % SIDE + 1) * cw, board.top + (i / SIDE + 1) * ch);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			RectF board = board();
			// Piece sizes are whole pixels, so up to two pixel columns or rows at the right and
			// bottom of the picture are never drawn.
			int pw = picture.getWidth() / SIDE, ph = picture.getHeight() / SIDE;
			for (int i = 0; i < order.length; i++) {
				int p = order[i];
				Rect src = new Rect((p % SIDE) * pw, (p / SIDE) * ph, (p % SIDE + 1) * pw, (p / SIDE + 1) * ph);
				RectF dst = cell(board, i);
				canvas.drawBitmap(picture, src, dst, null);
				// Cell frames are drawn only while the puzzle is unsolved, with the selected cell
				// thick and yellow.
				if (!isSolved()) {
					line.setColor(i == selected ? Color.YELLOW : Color.WHITE);
					line.setStrokeWidth(i == selected ? 6 : 1);
					canvas.drawRect(dst, line);
				}
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				RectF board = board();
				if (board.contains(event.getX(), event.getY())) {
					// The touch point is turned into a column and row. The min calls keep both
					// indexes at 2 or below, in case rounding at the far edge gives 3.
					int col = (int)((event.getX() - board.left) * SIDE / board.width());
					int row = (int)((event.getY() - board.top) * SIDE / board.height());
					tapped(Math.min(row, SIDE - 1) * SIDE + Math.min(col, SIDE - 1));
					invalidate();
				}
			}
			// Returning true for every event keeps the gesture coming to this view until ACTION_UP
			// arrives.
			return true;
		}
	}
}
