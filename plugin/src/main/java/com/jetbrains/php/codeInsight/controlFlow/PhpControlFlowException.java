package com.jetbrains.php.codeInsight.controlFlow;

/**
 * Thrown when a walk over a control flow runs too long, e.g. on a malformed flow.
 */
public class PhpControlFlowException extends RuntimeException {
  public PhpControlFlowException(String message) {
    super(message);
  }
}
