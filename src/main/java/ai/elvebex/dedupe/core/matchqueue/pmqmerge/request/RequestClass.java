/*
 * Describes one merge request: an id, the cuids to merge, a MergeAttributes value, a noMerge flag,
 * a createdAt number and a createdBy string. All fields are mutable and filled by setters or the
 * six-argument constructor, which stores the list and attributes objects it is given rather than
 * copies.
 */
package ai.elvebex.dedupe.core.matchqueue.pmqmerge.request;

import java.util.ArrayList;

public class RequestClass {
    private String requestId;
    private ArrayList<String> mergeCuids;
    private MergeAttributes mergeAttributes;
    private boolean noMerge;
    private long createdAt;
    private String createdBy;

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    /**
     * Returns the stored list itself, so edits by the caller change this request.
     */
    public ArrayList<String> getMergeCuids() {
        return mergeCuids;
    }

    public void setMergeCuids(ArrayList<String> mergeCuids) {
        this.mergeCuids = mergeCuids;
    }

    public MergeAttributes getMergeAttributes() {
        return mergeAttributes;
    }

    public void setMergeAttributes(MergeAttributes mergeAttributes) {
        this.mergeAttributes = mergeAttributes;
    }

    public boolean getNoMerge() {
        return noMerge;
    }

    public void setNoMerge(boolean noMerge) {
        this.noMerge = noMerge;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public RequestClass(String requestId, ArrayList<String> mergeCuids, MergeAttributes mergeAttributes, boolean noMerge, long createdAt, String createdBy) {
        this.requestId = requestId;
        this.mergeCuids = mergeCuids;
        this.mergeAttributes = mergeAttributes;
        this.noMerge = noMerge;
        this.createdAt = createdAt;
        this.createdBy = createdBy;
    }

    /**
     * Leaves the list, attributes and strings null, noMerge false and createdAt 0.
     */
    public RequestClass() {

    }

    @Override
    public String toString() {
        // Nests the list's and MergeAttributes' own toString output; a null attributes object
        // prints as null.
        return "RequestClass{" +
                "requestId='" + requestId + '\'' +
                ", mergeCuids=" + mergeCuids +
                ", mergeAttributes=" + mergeAttributes +
                ", noMerge=" + noMerge +
                ", createdAt=" + createdAt +
                ", createdBy='" + createdBy + '\'' +
                '}';
    }
}
