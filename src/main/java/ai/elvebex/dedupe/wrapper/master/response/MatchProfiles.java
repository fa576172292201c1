/*
 * Pairs a MatchStats with a MatchProfile. With only the implicit constructor, both stay null until
 * their setters run.
 */
package ai.elvebex.dedupe.wrapper.master.response;

public class MatchProfiles{

	private MatchStats matchStats;
	private MatchProfile profile;

	public MatchStats getMatchStats(){
		return matchStats;
	}

	public void setMatchStats(MatchStats matchStats){
		this.matchStats = matchStats;
	}

	public MatchProfile getProfile(){
		return profile;
	}

	public void setProfile(MatchProfile profile){
		this.profile = profile;
	}

	
}
