/*
 * Groups an update request's method name, a Parameter carrying the cuid and a Body into one
 * mutable bean; the fields are only stored and returned, and toString nests the toString output of
 * the Parameter and the Body.
 */
package ai.elvebex.dedupe.core.engine.update.request;

public class RequestClass {
    private String requestMethod;
    private Parameter parameter;
    private Body body;

    public String getRequestMethod() {
        return requestMethod;
    }

    public void setRequestMethod(String requestMethod) {
        this.requestMethod = requestMethod;
    }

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

    /**
     * Stores the three references as given, with no null checks.
     */
    public RequestClass(String requestMethod, Parameter parameter, Body body) {
        this.requestMethod = requestMethod;
        this.parameter = parameter;
        this.body = body;
    }
    public RequestClass() {
    }

    @Override
    public String toString() {
        return "RequestClass{" +
                "requestMethod='" + requestMethod + '\'' +
                ", parameter=" + parameter +
                ", body=" + body +
                '}';
    }
}
