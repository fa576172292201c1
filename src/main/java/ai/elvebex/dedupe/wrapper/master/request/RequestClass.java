/*
 * Bundles a request method string, a single-value Parameter and a validating master Body into one
 * master request. Only the implicit no-argument constructor exists, so all three fields start null
 * and are filled through setters. Nothing is checked or copied, and toString nests the parameter's
 * and body's own output.
 */
package ai.elvebex.dedupe.wrapper.master.request;

public class RequestClass {
    private   String requestMethod;
    private  Parameter parameter;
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

    @Override
    public String toString() {
        return "RequestClass{" +
                "requestMethod='" + requestMethod + '\'' +
                ", parameter=" + parameter +
                ", body=" + body +
                '}';
    }
}
