/*
 * Mutable holder for one response payload: a request id, a list of DeprecatedProfiles, a Profile
 * and a MatchDetails. Values are set through the full constructor or the setters and read back
 * through the getters, with no validation or copying, so any field may be null.
 */
package ai.elvebex.dedupe.wrapper.master.response;

import java.util.ArrayList;

public class Data{
    private String requestId;
    private ArrayList<DeprecatedProfiles> deprecatedProfiles;
    private Profile profile;
    private MatchDetails matchDetails;

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    /**
     * Returns the stored list itself, so a caller that adds or removes elements changes this
     * object's contents.
     */
    public ArrayList<DeprecatedProfiles> getDeprecatedProfiles() {
        return deprecatedProfiles;
    }

    public void setDeprecatedProfiles(ArrayList<DeprecatedProfiles> deprecatedProfiles) {
        this.deprecatedProfiles = deprecatedProfiles;
    }

    public Profile getProfile() {
        return profile;
    }

    public void setProfile(Profile profile) {
        this.profile = profile;
    }

    public MatchDetails getMatchDetails() {
        return matchDetails;
    }

    public void setMatchDetails(MatchDetails matchDetails) {
        this.matchDetails = matchDetails;
    }
/**
 * Leaves every field null until the setters are called.
 */
public Data(){}
    public Data(String requestId, ArrayList<DeprecatedProfiles> deprecatedProfiles, Profile profile, MatchDetails matchDetails) {
        this.requestId = requestId;
        this.deprecatedProfiles = deprecatedProfiles;
        this.profile = profile;
        this.matchDetails = matchDetails;
    }

    /**
     * Nested values print through their own toString, and a null field prints as null.
     */
    @Override
    public String toString() {
        return "Data{" +
                "requestId='" + requestId + '\'' +
                ", deprecatedProfiles=" + deprecatedProfiles +
                ", profile=" + profile +
                ", matchDetails=" + matchDetails +
                '}';
    }
}
