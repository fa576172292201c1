/*
 * Checked exception CustomerMapping throws for I/O, URL and URI failures.
 */
package ai.elvebex.dedupe.utility.exceptions;

public class VespaIOException extends Exception {

  public VespaIOException(String msg) {
    super(msg);
  }
}
