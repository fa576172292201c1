/*
 * Pairs the request parameters with the request body; CuidSearch takes the cuid from the parameter
 * and an optional request id from the body.
 */
package ai.elvebex.dedupe.core.read.request;

public class RequestClass {
    private Parameter parameter;
    /**
     * decisionFunction calls getRequestId on this before its try block, so a null body makes that
     * method throw NullPointerException.
     */
    private Body body;

    public Parameter getParameter() {
        return parameter;
    }

    public void setParameter(Parameter parameter) {
        this.parameter = parameter;
    }

    public Body getBody() {
        return body;
    }

    public void setBody(Body body) {
        this.body = body;
    }

    public RequestClass(Parameter parameter, Body body) {
        this.parameter = parameter;
        this.body = body;
    }

    public RequestClass() {
        super();
    }

    @Override
    public String toString() {
        return "RequestClass{" +
                "parameter=" + parameter +
                ", body=" + body +
                '}';
    }
}
