package com.oblavan.base.gamelogic;

import android.location.Location;

/**
 * A zone of a type-16 answer: reaching it unlocks riddleId, plays audio and shows text.
 */
public class LocationUnlockZone {
	public Location location;
	public int riddleId;
	/**
	 * audio and text stay null until they are set; there is no constructor.
	 */
	public String audio;
	public String text;
}
