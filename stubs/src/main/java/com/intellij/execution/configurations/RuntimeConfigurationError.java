// Stand-in for the IDE platform's RuntimeConfigurationError: a run configuration error, optionally with a fix to offer.
package com.intellij.execution.configurations;

public class RuntimeConfigurationError extends RuntimeConfigurationException {
  private final Runnable myQuickFix;

  public RuntimeConfigurationError(String message) {
    this(message, null);
  }

  public RuntimeConfigurationError(String message, Runnable quickFix) {
    super(message);
    myQuickFix = quickFix;
  }

  public Runnable getQuickFix() {
    return myQuickFix;
  }
}
