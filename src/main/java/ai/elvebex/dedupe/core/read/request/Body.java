/*
 * Holds only the request id of a read request. toString shows it in single quotes, and a null id
 * prints as 'null'.
 */
package ai.elvebex.dedupe.core.read.request;

public class Body {
    private String requestId;

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    @Override
    public String toString() {
        return "Body{" +
                "requestId='" + requestId + '\'' +
                '}';
    }
}
