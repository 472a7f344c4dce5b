package com.oblavan.base.network;

import com.oblavan.base.data.CircuitShort;

import java.util.ArrayList;

/**
 * Receives the circuits found by SearchDownloader.searchOnThread; null when the search failed.
 */
public interface CircuitSearchable {
	/**
	 * A null list means the search failed, which is not the same as a search with no results.
	 */
	void setSearchResult(ArrayList<CircuitShort> circuits);
}
