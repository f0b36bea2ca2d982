// Stand-in for the IDE platform's RuntimeConfigurationException: a run configuration that can't run as set up.
package com.intellij.execution.configurations;

import com.intellij.openapi.options.ConfigurationException;

public class RuntimeConfigurationException extends ConfigurationException {
  public RuntimeConfigurationException(String message) {
    super(message);
  }

  private Runnable myQuickFix;

  /** What the settings page offers to mend the problem. */
  public void setQuickFix(Runnable quickFix) {
    myQuickFix = quickFix;
  }
}
