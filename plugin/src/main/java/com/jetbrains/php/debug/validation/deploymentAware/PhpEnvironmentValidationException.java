/*
 * A checked exception whose short message is exactly the detail message passed to its constructor.
 */
package com.jetbrains.php.debug.validation.deploymentAware;

public class PhpEnvironmentValidationException extends Exception {
  private final String myShortMessage;

  public PhpEnvironmentValidationException(String message) {
    super(message);
    myShortMessage = message;
  }

  public String getShortMessage() {
    return myShortMessage;
  }
}
