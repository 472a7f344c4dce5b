/*
 * Drives the two puzzle answer screens of game 9601 by sending raw touch events to their custom
 * views, then checks the answer's controller. The swap test reads the shuffled order from
 * PuzzleView and taps pairs of cells until each cell holds its own piece. The board test drags
 * loose pieces onto their targets, leaves and reopens the board, and checks that pieces placed
 * earlier are kept in the answer's state.
 */
package com.oblavan.base.components.riddles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.oblavan.base.AppRun;
import com.oblavan.base.EngineActivity;
import com.oblavan.base.data.RiddleAnswer;
import com.oblavan.base.gamelogic.RiddleAnswerController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The picture puzzles of game 9601: pieces swapped (type 11), pieces dragged onto a board (type 14). */
@RunWith(RobolectricTestRunner.class)
public class PuzzleTest {
	/**
	 * Sends one event whose down time and event time are both now; callers send DOWN, an optional
	 * MOVE and UP as separate calls.
	 */
	static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	@Test
	public void aPuzzleSolvedBySwappingPiecesAnswersRight() throws Exception {
		RiddleView riddle = AppRun.riddleView(AppRun.playGame(9601));
		RiddleAnswer answer = riddle.riddle.answers.get(0);
		riddle.answer(0);
		PuzzleAnswerActivity puzzle = (PuzzleAnswerActivity) AppRun.startNext();
		AppRun.idle(100);
		PuzzleAnswerActivity.PuzzleView view = AppRun.find(puzzle.getWindow().getDecorView(), PuzzleAnswerActivity.PuzzleView.class);
		// order.get(i) is the piece in cell i; the puzzle is solved once order.get(i) == i for
		// every cell.
		assertEquals(4, view.order.size());
		Rect cell = new Rect();
		for (int i = 0; i < view.order.size(); i++) {
			// For a misplaced cell, tapping it and then the cell holding piece i swaps the two, so
			// cell i gets its piece and earlier cells stay right; with order [1,0,3,2] this taps 0
			// and 1, then 2 and 3.
			if (view.order.get(i) == i) continue;
			// While any piece is still out of place the answer must stay open.
			assertTrue(answer.controller.isOpened());
			for (int tapped : new int[] {i, view.order.indexOf(i)}) {
				// cellRect fills the reused Rect with the cell's bounds at the view's current
				// scale.
				view.cellRect(tapped, cell, view.scale());
				touch(view, MotionEvent.ACTION_DOWN, cell.exactCenterX(), cell.exactCenterY());
				touch(view, MotionEvent.ACTION_UP, cell.exactCenterX(), cell.exactCenterY());
			}
		}
		AppRun.idle(500);
		String shown = AppRun.okDialogs();
		assertTrue(shown, shown.contains("Puzzle solved!"));
		assertEquals(RiddleAnswerController.ANSWER_STATUS_SUCCESS, answer.controller.status);
		AppRun.idle(100); // the next frame lets the answer-over broadcast through
		assertTrue(puzzle.isFinishing());
	}

	static DynPuzzleAnswerActivity.PiecesView board(RiddleView riddle) {
		riddle.answer(1);
		DynPuzzleAnswerActivity board = (DynPuzzleAnswerActivity) AppRun.startNext();
		AppRun.idle(100);
		DynPuzzleAnswerActivity.PiecesView view = AppRun.find(board.getWindow().getDecorView(), DynPuzzleAnswerActivity.PiecesView.class);
		// Drawing once onto an off-screen bitmap of the view's size makes the view lay out the
		// loose pieces, so loose[i] can be read.
		if (view.loose == null) // the loose pieces are laid out when first drawn
			view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
		return view;
	}

	/** Drags a loose piece onto its spot (the topmost piece under the finger is the one taken). */
	static void drag(DynPuzzleAnswerActivity.PiecesView view, int i) {
		// The drag starts at the centre of loose piece i and ends at the centre of its target, so
		// a piece lying on top of it at that point would be taken instead.
		RectF from = new RectF(view.loose[i]), to = view.target(i);
		touch(view, MotionEvent.ACTION_DOWN, from.centerX(), from.centerY());
		touch(view, MotionEvent.ACTION_MOVE, to.centerX(), to.centerY());
		touch(view, MotionEvent.ACTION_UP, to.centerX(), to.centerY());
	}

	@Test
	public void aDynamicPuzzleKeepsPlacedPiecesAndCompletesWhenTheOwnedPiecesArePlaced() throws Exception {
		RiddleView riddle = AppRun.riddleView(AppRun.playGame(9601));
		RiddleAnswer answer = riddle.riddle.answers.get(1);
		DynPuzzleAnswerActivity.PiecesView view = board(riddle);
		drag(view, 1); // the piece is the bag's object 3
		// The answer's state records the placed pieces, here just index 1.
		assertEquals("1", answer.controller.state);
		((DynPuzzleAnswerActivity) view.getContext()).onBackPressed();
		AppRun.idle(500);
		// Leaving the board does not end the answer; the placement lives on in the controller.
		assertTrue(answer.controller.isOpened());

		view = board(riddle);
		// Reopening the board restores placed from the answer's state, so dragging piece 0
		// finishes the board.
		assertEquals("1", String.join(",", ((DynPuzzleAnswerActivity) view.getContext()).placed));
		drag(view, 0);
		AppRun.idle(500);
		String shown = AppRun.okDialogs();
		assertTrue(shown, shown.contains("Board complete!"));
		assertEquals(RiddleAnswerController.ANSWER_STATUS_SUCCESS, answer.controller.status);
	}
}
