package com.oblavan.furetutils.bus;

/**
 * An application event posted on the EventBus: its name and two optional parameters.
 */
public class BusMessageEvent {

	/**
	 * Receivers match on event. The meaning of the two parameters depends on it.
	 */
	public final String event;
	public final int param00;
	public final String param01;

	public BusMessageEvent(String event, int param00, String param01) {
		this.event = event;
		this.param00 = param00;
		this.param01 = param01;
	}
}
