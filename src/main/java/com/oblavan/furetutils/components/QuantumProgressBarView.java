/*
 * Holds its state in four fields set through setParams and setStepsDone, and both setters call
 * invalidate so onDraw repaints. onDraw splits the width into equal step slots with a separator
 * between each pair of neighbours. Each drawable is given bounds in turn and drawn.
 */
package com.oblavan.furetutils.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * A progress bar in whole steps: done steps drawn with the full image, the others with the empty
 * image, and the separator image between steps.
 */
public class QuantumProgressBarView extends View {

	int steps = 0;
	int stepsDone = 0;
	Drawable empty;
	Drawable full;
	Drawable separator;

	public QuantumProgressBarView(Context context) {
		super(context);
	}

	public QuantumProgressBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setParams(int steps, Drawable empty, Drawable full, Drawable separator) {
		this.steps = steps;
		this.empty = empty;
		this.full = full;
		this.separator = separator;
		invalidate();
	}

	public void setStepsDone(int done) {
		// Clamps against the current steps, so setParams must come first: while steps is still 0,
		// every value becomes 0. With steps 5, a value of 7 gives 5 and -1 gives 0.
		stepsDone = Math.max(0, Math.min(done, steps));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int w = getWidth(), h = getHeight();
		// Draws nothing before layout or when there are no steps.
		if (steps <= 0 || w <= 0 || h <= 0) return;
		int sepW = 0;
		if (separator != null && separator.getIntrinsicHeight() > 0) {
			// The separator keeps its aspect ratio at the bar's height and is at least 1 px wide:
			// a 4x20 separator in a 40 px bar gets 8 px.
			sepW = Math.max(1, separator.getIntrinsicWidth() * h / separator.getIntrinsicHeight());
		}
		// With w 300, 4 steps and 8 px separators, each step is (300 - 3*8) / 4 = 69 px.
		float stepW = (w - sepW * (steps - 1)) / (float) steps;
		for (int i = 0; i < steps; i++) {
			// Rounding each left edge separately keeps accumulated fractions from drifting: step 2
			// starts at round(2*77) = 154, ends at 223, and its separator fills 223 to 231.
			int left = Math.round(i * (stepW + sepW));
			Drawable d = i < stepsDone ? full : empty;
			if (d != null) {
				d.setBounds(left, 0, Math.round(left + stepW), h);
				d.draw(canvas);
			}
			if (i < steps - 1 && separator != null && sepW > 0) {
				int sl = Math.round(left + stepW);
				separator.setBounds(sl, 0, sl + sepW, h);
				separator.draw(canvas);
			}
		}
	}
}
