/*
 * Checked validation failure whose short message is the same text passed to the constructor.
 */
package com.jetbrains.php.debug.validation.deploymentAware;

public class PhpEnviromentValidationException extends Exception {
  private final String myShortMessage;

  public PhpEnviromentValidationException(String message) {
    super(message);
    myShortMessage = message;
  }

  public String getShortMessage() {
    return myShortMessage;
  }
}
