/*
 * Copies the riddle's and answer's current state into a form and queues it on a single-thread
 * executor. Reports then go out one at a time in the order sendLog was called, and the caller
 * never waits on the network.
 */
package com.oblavan.base.gamelogic;

import com.oblavan.base.data.Circuit;
import com.oblavan.base.data.CircuitRiddle;
import com.oblavan.base.data.RiddleAnswer;
import com.oblavan.base.network.CircuitDownloader;
import com.oblavan.utils.Debug;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Reports the answers of a concluded riddle to the server, one small POST each, in order on a
 * background thread. A failed report is dropped quietly.
 */
public class ProgressReportManager {
	private static final ProgressReportManager INSTANCE = new ProgressReportManager();

	/**
	 * Package-private so other managers in the package can queue their own posts here, keeping one
	 * order for all of them.
	 */
	final ExecutorService sender = Executors.newSingleThreadExecutor();

	private ProgressReportManager() {}

	public static ProgressReportManager getInstance() {
		return INSTANCE;
	}

	public void sendLog(RiddleAnswer answer, String details) {
		CircuitRiddle riddle = answer.circuitRiddle;
		Circuit circuit = riddle.circuit;
		// status and points are read when sendLog is called, not when the post runs. time is in
		// seconds since the epoch.
		post("webservices/progressreport",
				"circuit_id", "" + circuit.ID,
				"version", "" + circuit.versionNb,
				"riddle_id", "" + riddle.ID,
				"answer_id", "" + answer.ID,
				"answer_type", "" + answer.type,
				"status", "" + riddle.controller.solved,
				"points", "" + riddle.controller.points,
				"player_id", "" + circuit.controller.f3PlayerId,
				"details", details,
				"time", "" + System.currentTimeMillis() / 1000);
	}

	void post(final String route, final String... keysAndValues) {
		sender.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// The reply body is ignored.
					CircuitDownloader.serverPost(route, keysAndValues);
				} catch (Exception e) {
					// Any failure is only logged. The report is lost, with no retry.
					Debug.log("JDP_REPORT", route + " not sent: " + e);
				}
			}
		});
	}
}
