/*
 * Holds one key and one parameter value for a mapping request. Fields can be set by the
 * two-argument constructor or by the setters after the no-argument constructor, and toString
 * quotes both values, printing a missing one as 'null'.
 */
package ai.elvebex.dedupe.wrapper.mapping.request;

public class Parameter {

    private String key;
    private String paramValue;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getParamValue() {
        return paramValue;
    }

    public void setParamValue(String paramValue) {
        this.paramValue = paramValue;
    }


    public Parameter(String key, String paramValue) {
        this.key = key;
        this.paramValue = paramValue;
    }

    public Parameter() {
    }

    @Override
    public String toString() {
        return "Parameter{" +
                "key='" + key + '\'' +
                ", paramValue='" + paramValue + '\'' +
                '}';
    }
}
