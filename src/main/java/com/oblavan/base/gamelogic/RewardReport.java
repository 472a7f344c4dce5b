package com.oblavan.base.gamelogic;

import com.oblavan.base.data.BagObject;
import com.oblavan.base.data.CircuitRiddle;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * What adding objects to the bag gave: gold, new objects, map annotations, unlocked riddles.
 */
public class RewardReport {
	public int gold = 0;
	public int objects = 0;
	public int annotations = 0;
	public int unlocks = 0;
	public int resetViews = 0;
	/**
	 * The counters and lists start empty, so an empty report means adding the objects gave
	 * nothing.
	 */
	public ArrayList<BagObject> objectsList = new ArrayList<BagObject>();
	public ArrayList<BagObject> remoteObjects = new ArrayList<BagObject>();
	/** Gold by sending player id as a string, "-1" for local gold. */
	public HashMap<String, Integer> goldByPlayerId = new HashMap<String, Integer>();
	/**
	 * Null when no riddle was unlocked.
	 */
	public CircuitRiddle unlockedRiddle = null;
}
