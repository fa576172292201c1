/*
 * Checked exception that wraps a single message string.
 */
package ai.elvebex.dedupe.utility.exceptions;

public class NoRecordException extends Exception {
    public NoRecordException(String message) {
        super(message);
    }
}
