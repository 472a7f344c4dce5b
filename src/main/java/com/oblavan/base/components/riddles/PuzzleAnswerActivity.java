/*
 * Reads the puzzle definition from the answer, decodes the image from the circuit's files and
 * hands it to a PuzzleView that owns the game state. The view keeps the permutation in order and
 * the pending first tap in selected. Each pair of taps swaps two cells and redraws, and once the
 * permutation is the identity the activity reports a right answer through the riddle's controller.
 */
package com.oblavan.base.components.riddles;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.oblavan.base.PlayingManager;
import com.oblavan.base.data.RiddleAnswer;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Answer type 11: the image of the first correct answer ("image|columns|rows", 3 x 3 by default)
 * cut into shuffled pieces; tapping two pieces swaps them, and the restored image is the answer.
 */
public class PuzzleAnswerActivity extends BaseAnswerActivity {

	public static void launch(RiddleAnswer currentAnswer) {
		start(PuzzleAnswerActivity.class, currentAnswer, null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With "pic.png|4|2" the view gets 4 columns and 2 rows; the counts are parsed only when
		// both are present, so "pic.png" or "pic.png|4" gives 3 x 3.
		String[] def = answer.correctAnswers.get(0).split("\\|");
		Bitmap image = BitmapFactory.decodeFile(PlayingManager.getInstance().getFilesDirectory(def[0]).getPath());
		int cols = def.length > 2 ? Integer.parseInt(def[1]) : 3;
		int rows = def.length > 2 ? Integer.parseInt(def[2]) : 3;
		setContentFrame(new PuzzleView(this, image, cols, rows));
	}

	void solved() {
		answer.controller.rightAnswer(this, true, false, -1, true);
	}

	/** Cell i shows piece order[i]; the puzzle is solved when every piece is in its own cell. */
	class PuzzleView extends View {
		final Bitmap image;
		final int cols, rows;
		final ArrayList<Integer> order = new ArrayList<Integer>();
		int selected = -1;
		final Paint paint = new Paint();
		final Rect cell = new Rect(), src = new Rect();

		PuzzleView(Context context, Bitmap image, int cols, int rows) {
			super(context);
			this.image = image;
			this.cols = cols;
			this.rows = rows;
			for (int i = 0; i < cols * rows; i++)
				order.add(i);
			// Reshuffles until the start differs from the solution; a single piece is always
			// solved, so the size check ends the loop for a 1 x 1 puzzle.
			do {
				Collections.shuffle(order);
			} while (isSolved() && order.size() > 1);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(4);
			setBackgroundColor(Color.BLACK);
		}

		boolean isSolved() {
			for (int i = 0; i < order.size(); i++)
				if (order.get(i) != i)
					return false;
			return true;
		}

		/** The image is fitted in the view, keeping its ratio. */
		float scale() {
			return Math.min((float) getWidth() / image.getWidth(), (float) getHeight() / image.getHeight());
		}

		void cellRect(int i, Rect r, float scale) {
			int w = image.getWidth() / cols, h = image.getHeight() / rows;
			// Piece sizes use integer division, so a 301 x 200 image in 3 x 2 gives 100 x 100
			// pieces and leaves the last column of pixels out; for i = 4 the rectangle is (100,
			// 100, 200, 200) times scale.
			r.set((int) ((i % cols) * w * scale), (int) ((i / cols) * h * scale), (int) ((i % cols + 1) * w * scale), (int) ((i / cols + 1) * h * scale));
		}

		@Override
		protected void onDraw(Canvas canvas) {
			float scale = scale();
			for (int i = 0; i < order.size(); i++) {
				// At scale 1 the source rectangle is the piece in image pixels, while the
				// destination is cell i scaled into the view.
				cellRect(order.get(i), src, 1);
				cellRect(i, cell, scale);
				canvas.drawBitmap(image, src, cell, null);
				paint.setColor(i == selected ? Color.YELLOW : Color.DKGRAY);
				canvas.drawRect(cell, paint);
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Returning true for every action keeps the view receiving the gesture, so the UP
			// event that ends a tap arrives.
			if (event.getAction() != MotionEvent.ACTION_UP)
				return true;
			float scale = scale();
			int c = (int) (event.getX() / (image.getWidth() / cols * scale));
			int r = (int) (event.getY() / (image.getHeight() / rows * scale));
			// Taps in the margin right of or below the fitted image fall outside the grid and are
			// ignored.
			if (c >= cols || r >= rows)
				return true;
			int tapped = r * cols + c;
			if (selected < 0) {
				selected = tapped;
			} else {
				// Tapping the same cell twice swaps it with itself and only clears the selection.
				Collections.swap(order, selected, tapped);
				selected = -1;
				if (isSolved())
					solved();
			}
			invalidate();
			return true;
		}
	}
}
