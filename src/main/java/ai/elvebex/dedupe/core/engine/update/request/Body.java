/*
 * Holds an update request: the inherited profile fields plus a request id, the update time and who
 * made the update.
 */
package ai.elvebex.dedupe.core.engine.update.request;

import ai.elvebex.dedupe.core.read.response.Profile;

/* The golden profile fields to update; createdAt and createdBy are not updatable. */

public class Body extends Profile {
    private String requestId;
    /**
     * This is a primitive long, so an update time that is never set reads as 0, not null.
     */
    private long updatedAt;
    private String updatedBy;

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public String getUpdatedBy() {
        return updatedBy;
    }

    public void setUpdatedBy(String updatedBy) {
        this.updatedBy = updatedBy;
    }
}
