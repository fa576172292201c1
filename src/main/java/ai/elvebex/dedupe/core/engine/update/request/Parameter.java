/*
 * Holds a single cuid string for an update request, with no-arg and one-arg constructors, bean
 * accessors and a toString that prints the cuid in quotes.
 */
package ai.elvebex.dedupe.core.engine.update.request;

public class Parameter {
    private String cuid;

    public String getCuid() {
        return cuid;
    }

    public void setCuid(String cuid) {
        this.cuid = cuid;
    }
    public Parameter(String cuid) {
        this.cuid = cuid;
    }
    public Parameter() {
    }

    @Override
    public String toString() {
        return "Parameter{" +
                "cuid='" + cuid + '\'' +
                '}';
    }
}
