/*
 * Wraps a reply as a status code, a message and a list of Body entries, with toString printing all
 * three.
 */
package ai.elvebex.dedupe.wrapper.ruleinfo.response;

import java.util.ArrayList;

public class ResponseClass {
    /**
     * The fields are package-private and the code is a primitive int, so an unset code reads as 0
     * while an unset list stays null.
     */
    int responseCode;
    String responseMessage;
    ArrayList<Body> body;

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

    public ArrayList<Body> getBody() {
        return body;
    }

    public void setBody(ArrayList<Body> body) {
        this.body = body;
    }

    @Override
    public String toString() {
        return "ResponseClass{" +
                "responseCode=" + responseCode +
                ", responseMessage='" + responseMessage + '\'' +
                ", body=" + body +
                '}';
    }
}
