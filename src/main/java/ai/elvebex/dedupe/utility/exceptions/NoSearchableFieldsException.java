/*
 * Checked exception holding just the message given to its constructor.
 */
package ai.elvebex.dedupe.utility.exceptions;

public class NoSearchableFieldsException extends Exception {
  public NoSearchableFieldsException(String msg) {
    super(msg);
  }
}
