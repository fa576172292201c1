package ai.elvebex.dedupe.core.search.response;

import ai.elvebex.dedupe.core.read.response.Profile;

/**
 * One match of the searchAPI response: the golden profile and its match statistics.
 */

public class Fields {

	private Profile profile;
	private MatchStats matchStats;

	public Profile getProfile() {
		return profile;
	}

	public void setProfile(Profile profile) {
		this.profile = profile;
	}

	public MatchStats getMatchStats() {
		return matchStats;
	}

	public void setMatchStats(MatchStats matchStats) {
		this.matchStats = matchStats;
	}
}
