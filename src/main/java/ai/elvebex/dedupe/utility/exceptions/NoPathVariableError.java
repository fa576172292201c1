/*
 * Checked exception taking a status code and a message; only the message reaches Exception.
 */
package ai.elvebex.dedupe.utility.exceptions;

public class NoPathVariableError extends Exception {
    public NoPathVariableError(int statusCode, String message) {
        super(message);
    }
}
