/*
 * Checked exception that wraps one message string and nothing else.
 */
package ai.elvebex.dedupe.utility.exceptions;

public class NoRuleInformationException extends Exception {
  public NoRuleInformationException(String msg) {
    super(msg);
  }
}
