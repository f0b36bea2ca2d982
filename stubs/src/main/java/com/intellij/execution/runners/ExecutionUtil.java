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

  /** Runs the configuration with the executor as the IDE's Run action does (the example host's "run"), its console printed. */
  public static void runConfiguration(RunnerAndConfigurationSettings configuration, Executor executor) {
    try {
      com.intellij.ide.plugins.HostRun.run(configuration, executor, ExecutionUtil.class.getClassLoader(), () -> { });
    }
    catch (Exception e) {
      throw new IllegalStateException("Cannot run " + configuration.getName(), e);
    }
  }
}
