/*
 * Holds a mapping request: a request id, a cuid, a customer id, a newCuid, and who created and
 * updated the record and when. Every field is set through plain setters with no checks, and
 * toString lists all eight fields in declaration order.
 */
package ai.elvebex.dedupe.wrapper.mapping.request;

public class Body {
    private String requestId;
    /**
     * Both cuid and customerId are kept as given; nothing here links or compares them.
     */
    private String cuid;
    private String customerId;
    private String newCuid;
    /**
     * The times are primitive longs, so unset ones read as 0 and toString prints them unquoted.
     * The string fields are wrapped in single quotes, and a null one shows as 'null'.
     */
    private long createdAt;
    private long updatedAt;
    private String createdBy;
    private String updatedBy;

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getCuid() {
        return cuid;
    }

    public void setCuid(String cuid) {
        this.cuid = cuid;
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public String getNewCuid() {
        return newCuid;
    }

    public void setNewCuid(String newCuid) {
        this.newCuid = newCuid;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public String getUpdatedBy() {
        return updatedBy;
    }

    public void setUpdatedBy(String updatedBy) {
        this.updatedBy = updatedBy;
    }

    @Override
    public String toString() {
        // The output follows the order in which the fields are declared, so adding a field means
        // adding it here as well.
        return "Body{" +
                "requestId='" + requestId + '\'' +
                ", cuid='" + cuid + '\'' +
                ", customerId='" + customerId + '\'' +
                ", newCuid='" + newCuid + '\'' +
                ", createdAt=" + createdAt +
                ", updatedAt=" + updatedAt +
                ", createdBy='" + createdBy + '\'' +
                ", updatedBy='" + updatedBy + '\'' +
                '}';
    }
}
