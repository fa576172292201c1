/*
 * Holds one source cuid with its list of Match entries, a request id and a createdAt number, as
 * plain mutable fields filled by the setters or the four-argument constructor.
 */
package ai.elvebex.dedupe.core.matchqueue.emqsearch.response;

import java.util.ArrayList;

public class Profiles {
    String sourceCuid;
    ArrayList<Match> matchData;
    String requestId;
    /**
     * Primitive, so it is 0 rather than null when never set.
     */
    long createdAt;

    public String getSourceCuid() {
        return sourceCuid;
    }

    public void setSourceCuid(String sourceCuid) {
        this.sourceCuid = sourceCuid;
    }

    /**
     * Returns the stored list itself, so a caller's changes to it also change this object; the
     * constructor and setter keep the caller's list the same way.
     */
    public ArrayList<Match> getMatchData() {
        return matchData;
    }

    public void setMatchData(ArrayList<Match> matchData) {
        this.matchData = matchData;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public Profiles(String sourceCuid, ArrayList<Match> matchData, String requestId, long createdAt) {
        this.sourceCuid = sourceCuid;
        this.matchData = matchData;
        this.requestId = requestId;
        this.createdAt = createdAt;
    }

    public Profiles() {

    }

    @Override
    public String toString() {
        return "Data{" +
                "sourceCuid='" + sourceCuid + '\'' +
                ", matchData=" + matchData +
                ", requestId='" + requestId + '\'' +
                ", createdAt=" + createdAt +
                '}';
    }
}
