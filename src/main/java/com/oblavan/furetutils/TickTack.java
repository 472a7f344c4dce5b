package com.oblavan.furetutils;

import android.os.Handler;
import android.os.Looper;

/**
 * A repeating timer on the main thread: tick() runs after a first delay, then every period.
 */
public class TickTack {

	public interface TickTackListener {
		void tick();
	}

	final TickTackListener listener;
	final long period;
	final Handler handler = new Handler(Looper.getMainLooper());

	final Runnable runnable = new Runnable() {
		@Override
		public void run() {
			// The next run is posted before tick, so the period counts from the start of each
			// tick.
			handler.postDelayed(this, period);
			listener.tick();
		}
	};

	public TickTack(TickTackListener listener, long period) {
		this.listener = listener;
		this.period = period;
	}

	public void start(long delay) {
		// Any pending run is dropped, so calling start again restarts the timer instead of adding
		// a second one.
		handler.removeCallbacks(runnable);
		handler.postDelayed(runnable, delay);
	}
}
