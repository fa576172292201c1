/*
 * Wraps a single parameter value string for a master request, which can be set through the
 * one-argument constructor or the setter, and toString quotes it, printing null as 'null'.
 */
package ai.elvebex.dedupe.wrapper.master.request;

public class Parameter {
    private String paramValue;

    public String getParamValue() {
        return paramValue;
    }

    public void setParamValue(String paramValue) {
        this.paramValue = paramValue;
    }

    public Parameter(String paramValue) {
        this.paramValue = paramValue;
    }

    public Parameter() {
    }

    @Override
    public String toString() {
        return "Parameter{" +
                "paramValue='" + paramValue + '\'' +
                '}';
    }
}
