/*
 * Mutable bean for the data part of an update response: the resulting cuid, the match type and
 * match request id, plus lists of deprecated cuids and of MatchProfiles, each only stored and
 * returned.
 */
package ai.elvebex.dedupe.core.engine.update.response;

import java.util.ArrayList;

public class Data {

    private String cuid;
    private String matchType;
    private String matchRequestId;
    private ArrayList<String> deprecatedCuids;
    private ArrayList<MatchProfiles> matchProfiles;

    public void setCuid(String cuid) {
        this.cuid = cuid;
    }

    public String getCuid() {
        return cuid;
    }

    public void setMatchType(String matchType) {
        this.matchType = matchType;
    }

    public String getMatchType() {
        return matchType;
    }

    public String getMatchRequestId() {
        return matchRequestId;
    }

    public void setMatchRequestId(String matchRequestId) {
        this.matchRequestId = matchRequestId;
    }

    /**
     * Returns the stored list itself, so changes made through it show up in this object; it is
     * null until a setter has run.
     */
    public ArrayList<String> getDeprecatedCuids() {
        return deprecatedCuids;
    }

    public void setDeprecatedCuids(ArrayList<String> deprecatedCuids) {
        this.deprecatedCuids = deprecatedCuids;
    }

    public ArrayList<MatchProfiles> getMatchProfiles() {
        return matchProfiles;
    }

    public void setMatchProfiles(ArrayList<MatchProfiles> matchProfiles) {
        this.matchProfiles = matchProfiles;
    }

}
