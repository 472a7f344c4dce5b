package com.oblavan.base.gamelogic;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.oblavan.base.Settings;
import com.oblavan.base.data.Circuit;
import com.oblavan.base.data.CircuitRiddle;
import com.oblavan.base.network.CircuitDownloader;
import com.oblavan.utils.Debug;

import org.json.JSONObject;

/**
 * Delayed unlocks whose riddle asks for UNLOCK_PUSH_SYNCHRONIZE: the end of the delay is set by the
 * server's clock, not the device's. Each one waits in the "delayedunlocks" preferences (key
 * "<circuit id>_<riddle id>", value the riddle's unlock time) until the server has answered with
 * the unlock instant; the game start retries the ones still waiting.
 */
public class JDPDelayedUnlockManager {
	private static final JDPDelayedUnlockManager INSTANCE = new JDPDelayedUnlockManager();

	private JDPDelayedUnlockManager() {}

	public static JDPDelayedUnlockManager getInstance() {
		return INSTANCE;
	}

	SharedPreferences prefs() {
		return Settings.getInstance().applicationContext.getSharedPreferences("delayedunlocks", Context.MODE_PRIVATE);
	}

	public void addDelayedUnlockToShyncronize(CircuitRiddle riddle) {
		// The unlock time is stored so that checkToBeProcessed can drop this entry if the riddle
		// is later unlocked again at a different time.
		prefs().edit().putLong(riddle.circuit.ID + "_" + riddle.ID, riddle.controller.unlockedTime).commit();
		checkToBeProcessed(riddle.circuit);
	}

	/**
	 * Asks the server for the unlock instant of each waiting riddle of this circuit; riddles no
	 * longer waiting on their delay are forgotten.
	 */
	public void checkToBeProcessed(Circuit circuit) {
		for (String key : prefs().getAll().keySet()) {
			// Circuit ids are ints and contain no '_', so the text after the first '_' is the
			// riddle id.
			if (!key.startsWith(circuit.ID + "_")) continue;
			CircuitRiddle riddle = circuit.controller.getRiddleWithId(Integer.parseInt(key.substring(key.indexOf('_') + 1)));
			String delay = riddle == null ? null : riddle.controller.getFirstUnlockParametersVariable("UNLOCK_DELAY");
			// The entry is dropped when the riddle is gone, has no UNLOCK_DELAY, is no longer
			// waiting on its delay, or was unlocked at a different time than the one stored.
			if (delay == null || riddle.controller.unlockedButLockedWithDelay != 1 || riddle.controller.unlockedTime != prefs().getLong(key, 0)) {
				prefs().edit().remove(key).commit();
			} else {
				// UNLOCK_DELAY is in minutes. For example, a delay of 30 with 10 minutes elapsed
				// leaves 1,200,000 ms, which is sent as 1200 s; a delay already past is sent as 0.
				long remaining = riddle.controller.unlockedTime + Long.parseLong(delay) * 60000 - System.currentTimeMillis();
				synchronize(key, riddle, Math.max(0, remaining / 1000));
			}
		}
	}

	void synchronize(final String key, final CircuitRiddle riddle, final long remainingSeconds) {
		final Handler ui = new Handler(Looper.getMainLooper());
		// Runs on the report sender's single thread, so this request is queued in order behind
		// earlier progress and object reports.
		ProgressReportManager.getInstance().sender.execute(new Runnable() {
			@Override
			public void run() {
				try {
					final JSONObject reply = new JSONObject(CircuitDownloader.serverPost("webservices/delayedunlock",
							"circuit_id", "" + riddle.circuit.ID,
							"riddle_id", "" + riddle.ID,
							"player_id", "" + riddle.circuit.controller.f3PlayerId,
							"remaining", "" + remainingSeconds));
					// On a reply other than OK the key is kept, and the next checkToBeProcessed
					// asks again.
					if (!"OK".equals(reply.optString("res"))) return;
					ui.post(new Runnable() {
						@Override
						public void run() {
							// Riddle state is updated on the main thread. The key is removed only
							// after the server's instant has been applied.
							riddle.controller.updateUnlockDelayForTimestamp(reply.optLong("unlock_time"));
							prefs().edit().remove(key).commit();
						}
					});
				} catch (Exception e) {
					// On a network or JSON failure the key is kept, so the request is retried
					// later.
					Debug.log("JDP_UNLOCK", "delayed unlock not synchronized yet: " + e);
				}
			}
		});
	}
}
