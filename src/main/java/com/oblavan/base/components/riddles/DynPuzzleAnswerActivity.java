package com.oblavan.base.components.riddles;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import com.oblavan.base.PlayingManager;
import com.oblavan.base.data.RiddleAnswer;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Answer type 14, also opened from the bag (objects 15 and 16): a picture to rebuild from pieces
 * that are bag objects. The first correct answer is {"imgsrc":background, "pieces":[{"object_id",
 * "imgsrc", "x", "y", "size"}]} (x, y, size as fractions of the background width/height; object_id
 * "-1" is always owned). Owned pieces are dragged onto their spot; placed pieces are kept in the
 * answer's state. With validate, the completed picture is the right answer.
 */
public class DynPuzzleAnswerActivity extends BaseAnswerActivity {

	boolean validate;
	Bitmap background;
	Bitmap[] images;
	RectF[] targets;
	boolean[] owned;
	/**
	 * Indexes of placed pieces as strings, in the order placed. The state keeps them joined, as
	 * "0,2,1".
	 */
	final ArrayList<String> placed = new ArrayList<String>();

	public static void launch(RiddleAnswer currentAnswer, boolean validate) {
		Bundle b = new Bundle();
		b.putBoolean("validate", validate);
		start(DynPuzzleAnswerActivity.class, currentAnswer, b);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		validate = getIntent().getBooleanExtra("validate", false);
		try {
			JSONObject json = new JSONObject(answer.correctAnswers.get(0));
			background = load(json.getString("imgsrc"));
			JSONArray pieces = json.getJSONArray("pieces");
			images = new Bitmap[pieces.length()];
			targets = new RectF[pieces.length()];
			owned = new boolean[pieces.length()];
			for (int i = 0; i < pieces.length(); i++) {
				JSONObject p = pieces.getJSONObject(i);
				images[i] = load(p.getString("imgsrc"));
				float x = (float) p.getDouble("x"), y = (float) p.getDouble("y"), size = (float) p.getDouble("size");
				// The height keeps the piece image's aspect ratio, as a fraction of the background
				// height. Example: size 0.2 on a 1000×500 background with a 100×50 piece gives
				// 200×100 pixels, so h = 0.2.
				float h = size * background.getWidth() * images[i].getHeight() / images[i].getWidth() / background.getHeight();
				targets[i] = new RectF(x, y, x + size, y + h);
				int objectId = Integer.parseInt(p.getString("object_id"));
				// A non-numeric object_id throws and closes the screen. A piece that is not owned
				// is never drawn loose, so it can never be placed.
				owned[i] = objectId == -1 || answer.circuitRiddle.circuit.controller.getObjectWithId(objectId) != null;
			}
		} catch (Exception e) {
			// Any missing field, or an image that fails to decode, closes the screen before
			// anything is shown.
			e.printStackTrace();
			finish();
			return;
		}
		// An empty state is skipped, because split would yield one empty entry.
		if (answer.controller.state.length() > 0)
			placed.addAll(Arrays.asList(answer.controller.state.split(",")));
		PiecesView view = new PiecesView(this);
		setContentFrame(view);
		// Deferred until the view is attached, so a puzzle already complete from a saved state is
		// answered once shown.
		view.post(new Runnable() {
			@Override
			public void run() {
				checkComplete();
			}
		});
	}

	static Bitmap load(String name) {
		return BitmapFactory.decodeFile(PlayingManager.getInstance().getFilesDirectory(name).getPath());
	}

	void place(int i) {
		placed.add("" + i);
		answer.controller.state = TextUtils.join(",", placed);
		checkComplete();
	}

	void checkComplete() {
		// Every piece must be placed, so the puzzle cannot complete while any piece is not owned.
		// The isOpened check keeps the answer from being given twice.
		if (validate && placed.size() == images.length && answer.controller.isOpened())
			answer.controller.rightAnswer(this, true, false, -1, true);
	}

	/** The background fitted in the view; pieces not yet placed lie where they were dropped. */
	class PiecesView extends View {
		RectF[] loose;
		int dragged = -1;
		float lastX, lastY;

		PiecesView(Context context) {
			super(context);
			setBackgroundColor(Color.BLACK);
		}

		/**
		 * The background is fitted whole into the view, drawn from the top-left corner.
		 */
		float scale() {
			return Math.min((float) getWidth() / background.getWidth(), (float) getHeight() / background.getHeight());
		}

		RectF target(int i) {
			float w = background.getWidth() * scale(), h = background.getHeight() * scale();
			return new RectF(targets[i].left * w, targets[i].top * h, targets[i].right * w, targets[i].bottom * h);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// Built on the first draw because the view size is unknown before. Positions are
			// random on each creation and are never saved.
			if (loose == null) {
				// loose pieces start scattered at random over the view
				loose = new RectF[images.length];
				for (int i = 0; i < images.length; i++) {
					loose[i] = target(i);
					loose[i].offsetTo((float) Math.random() * (getWidth() - loose[i].width()), (float) Math.random() * (getHeight() - loose[i].height()));
				}
			}
			float s = scale();
			canvas.drawBitmap(background, null, new RectF(0, 0, background.getWidth() * s, background.getHeight() * s), null);
			for (int i = 0; i < images.length; i++)
				if (placed.contains("" + i))
					canvas.drawBitmap(images[i], null, target(i), null);
			for (int i = 0; i < images.length; i++)
				if (owned[i] && !placed.contains("" + i))
					canvas.drawBitmap(images[i], null, loose[i], null);
		}

		@Override
		public boolean onTouchEvent(MotionEvent e) {
			if (e.getAction() == MotionEvent.ACTION_DOWN) {
				dragged = -1;
				// The last matching piece in index order wins, which is the one drawn on top.
				for (int i = 0; i < images.length; i++)
					if (owned[i] && !placed.contains("" + i) && loose[i].contains(e.getX(), e.getY()))
						dragged = i;
			} else if (dragged >= 0 && e.getAction() == MotionEvent.ACTION_MOVE) {
				loose[dragged].offset(e.getX() - lastX, e.getY() - lastY);
			} else if (dragged >= 0 && e.getAction() == MotionEvent.ACTION_UP) {
				// dropped near its spot (a tenth of the picture width), the piece snaps there
				RectF t = target(dragged);
				// Example: with the picture shown 1000 pixels wide, the piece snaps when its
				// top-left corner is within 100 pixels of its spot.
				if (Math.hypot(t.left - loose[dragged].left, t.top - loose[dragged].top) < background.getWidth() * scale() / 10)
					place(dragged);
				dragged = -1;
			}
			// Updated on every event, so each move shifts the piece by the step since the previous
			// event.
			lastX = e.getX();
			lastY = e.getY();
			invalidate();
			return true;
		}
	}
}
