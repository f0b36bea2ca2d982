// Stand-in for the IDE platform's ExecutionUtil: helpers for running things.
package com.intellij.execution.runners;

import com.intellij.execution.Executor;
import com.intellij.execution.RunnerAndConfigurationSettings;

import javax.swing.Icon;

public final class ExecutionUtil {
  private ExecutionUtil() {
  }

  public static Icon getLiveIndicator(Icon base) {
    return base;
  }

  // No runners are registered without a running host, so nothing is started.
  public static void runConfiguration(RunnerAndConfigurationSettings configuration, Executor executor) {
  }
}
