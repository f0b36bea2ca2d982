/*
 * Unchecked exception that carries only a text message.
 */
package com.jetbrains.php.codeInsight.controlFlow;

public class ControlFlowException extends RuntimeException {
  public ControlFlowException(final String message) {
    super(message);
  }
}
