/*
 * Pairs one matched profile with the statistics of its match, as a plain holder with no checks.
 */
package ai.elvebex.dedupe.core.engine.update.response;

import ai.elvebex.dedupe.core.read.response.Profile;

public class MatchProfiles
{
	private MatchStats matchStats;
	private Profile profile;

	public MatchStats getMatchStats() {
		return matchStats;
	}

	public void setMatchStats(MatchStats matchStats) {
		this.matchStats = matchStats;
	}

	public Profile getProfile() {
		return profile;
	}

	public void setProfile(Profile profile) {
		this.profile = profile;
	}
}
