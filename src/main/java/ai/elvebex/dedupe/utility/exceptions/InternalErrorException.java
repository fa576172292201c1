/*
 * Checked exception that carries only a message string.
 */
package ai.elvebex.dedupe.utility.exceptions;

public class InternalErrorException extends Exception {
    public InternalErrorException(String message) {
        super(message);
    }
}
