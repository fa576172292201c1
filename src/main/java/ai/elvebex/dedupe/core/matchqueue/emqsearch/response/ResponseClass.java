/*
 * Wraps a search reply as a status code, a message and a Data page of results. toString prints the
 * code, the message in single quotes and the data object.
 */
package ai.elvebex.dedupe.core.matchqueue.emqsearch.response;

public class ResponseClass {
    /**
     * This is a primitive int, so a code that is never set reads as 0, while unset message and
     * data stay null.
     */
    private int responseCode;
    private String responseMessage;
    private Data data;

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    public void setResponseMessage(String responseMessage) {
        this.responseMessage = responseMessage;
    }

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "ResponseClass{" +
                "responseCode=" + responseCode +
                ", responseMessage='" + responseMessage + '\'' +
                ", data=" + data +
                '}';
    }
}
