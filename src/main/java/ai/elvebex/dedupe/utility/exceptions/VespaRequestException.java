/*
 * Checked exception CustomerMapping throws when Vespa replies with a non-2xx status.
 */
package ai.elvebex.dedupe.utility.exceptions;

public class VespaRequestException extends Exception {

  public VespaRequestException(String msg) {
    super(msg);
  }
}
