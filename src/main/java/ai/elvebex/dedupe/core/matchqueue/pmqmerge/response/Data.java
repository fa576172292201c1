/*
 * Holds a merge result as a cuid, a match type, a match request id and a list of deprecated cuids,
 * with only the implicit no-argument constructor, so every field is null until set.
 */
package ai.elvebex.dedupe.core.matchqueue.pmqmerge.response;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Data {
    private String cuid;
    private String matchType;
    /**
     * Gson reads this field from either matchRequestId or matchRequestID in JSON and writes it as
     * matchRequestId.
     */
    @SerializedName(value = "matchRequestId", alternate = {"matchRequestID"})
    private String matchRequestID;
    private ArrayList<String> deprecatedCuids;

    public void setCuid(String cuid){
        this.cuid = cuid;
    }
    public String getCuid() {
        return cuid;
    }
    public void setMatchType(String matchType){
        this.matchType = matchType;
    }
    public String getMatchType() {
        return matchType;
    }
    public void setMatchRequestID(String matchRequestID){
        this.matchRequestID = matchRequestID;
    }
    public String getMatchRequestID() {
        return matchRequestID;
    }

    public ArrayList<String> getDeprecatedCuids() {
        return deprecatedCuids;
    }

    public void setDeprecatedCuids(ArrayList<String> deprecatedCuids) {
        this.deprecatedCuids = deprecatedCuids;
    }
}
