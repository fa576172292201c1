/*
 * Checked exception whose message is the key string it receives.
 */
package ai.elvebex.dedupe.utility.exceptions;

public class MandatoryKeyNotPresent extends Exception {
    public MandatoryKeyNotPresent(String key) {
        super(key);
    }
}
