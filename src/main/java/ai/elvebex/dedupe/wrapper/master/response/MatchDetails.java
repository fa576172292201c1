/*
 * Holds one kind of match, named by a string, with the list of matched profiles of that kind.
 * toString prints the type in quotes and the list through ArrayList's own toString.
 */
package ai.elvebex.dedupe.wrapper.master.response;

import java.util.ArrayList;

public class MatchDetails {
    private String matchType;
    private ArrayList<MatchProfiles> matchProfiles;

    public String getMatchType() {
        return matchType;
    }

    public void setMatchType(String matchType) {
        this.matchType = matchType;
    }

    public ArrayList<MatchProfiles> getMatchProfiles() {
        return matchProfiles;
    }

    public void setMatchProfiles(ArrayList<MatchProfiles> matchProfiles) {
        this.matchProfiles = matchProfiles;
    }

    @Override
    public String toString() {
        return "MatchDetails{" +
                "matchType='" + matchType + '\'' +
                ", matchProfiles=" + matchProfiles +
                '}';
    }
}
