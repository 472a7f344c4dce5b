package com.oblavan.base.gamelogic;

import com.oblavan.base.data.BagObject;

/**
 * Reports each opening of a bag object to the server with a small POST, sent in order on a
 * background thread; a failed report is dropped quietly.
 */
public class ObjectReportManager {
	private static final ObjectReportManager INSTANCE = new ObjectReportManager();

	private ObjectReportManager() {}

	public static ObjectReportManager getInstance() {
		return INSTANCE;
	}

	public void sendLog(BagObject object) {
		// The values are turned into strings on the calling thread, so later state changes do not
		// affect this report. The time is sent in seconds.
		ProgressReportManager.getInstance().post("webservices/objectreport",
				"circuit_id", "" + object.circuit.ID,
				"version", "" + object.circuit.versionNb,
				"object_id", "" + object.ID,
				"object_type", "" + object.type,
				"viewed", "" + object.controller.viewed,
				"player_id", "" + object.circuit.controller.f3PlayerId,
				"time", "" + System.currentTimeMillis() / 1000);
	}
}
