/*
 * Checked exception whose message is the key string passed in.
 */
package ai.elvebex.dedupe.utility.exceptions;

public class KeyOutOfRangeError extends Exception {
    public KeyOutOfRangeError(String key) {
        super(key);
    }
}
