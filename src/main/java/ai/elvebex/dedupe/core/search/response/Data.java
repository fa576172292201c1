/*
 * Holds the match result object that the search returns under data: a count and a list of Fields
 * entries for each of three groups, exact, partial and other. Searcher reads the same three counts
 * from the raw JSON to choose between a 200 and a 404 response.
 */
package ai.elvebex.dedupe.core.search.response;

import java.util.ArrayList;

public class Data {

	/**
	 * Counts are Integer rather than int, so a key absent from the JSON leaves them null instead
	 * of 0.
	 */
	Integer partialMatchCount;
	Integer exactMatchCount;

	/**
	 * Each list pairs with the count of the same group; nothing here keeps a list's size equal to
	 * its count.
	 */
	ArrayList<Fields> partialMatches;
	ArrayList<Fields> exactMatches;
	
	Integer otherMatchCount;
	ArrayList<Fields> otherMatches;

	public Integer getPartialMatchCount() {
		return partialMatchCount;
	}

	public void setPartialMatchCount(Integer partialMatchCount) {
		this.partialMatchCount = partialMatchCount;
	}

	public Integer getExactMatchCount() {
		return exactMatchCount;
	}

	public void setExactMatchCount(Integer exactMatchCount) {
		this.exactMatchCount = exactMatchCount;
	}

	public ArrayList<Fields> getPartialMatches() {
		return partialMatches;
	}

	public void setPartialMatches(ArrayList<Fields> partialMatches) {
		this.partialMatches = partialMatches;
	}

	public ArrayList<Fields> getExactMatches() {
		return exactMatches;
	}

	public void setExactMatches(ArrayList<Fields> exactMatches) {
		this.exactMatches = exactMatches;
	}

	public Integer getOtherMatchCount() {
		return otherMatchCount;
	}

	public void setOtherMatchCount(Integer otherMatchCount) {
		this.otherMatchCount = otherMatchCount;
	}

	public ArrayList<Fields> getOtherMatches() {
		return otherMatches;
	}

	public void setOtherMatches(ArrayList<Fields> otherMatches) {
		this.otherMatches = otherMatches;
	}
}
