// Stand-in for the IDE platform's CoverageHelper: hooks coverage collection to a started run (no coverage view here).
package com.intellij.coverage;

import com.intellij.execution.configurations.RunConfigurationBase;
import com.intellij.execution.configurations.RunnerSettings;
import com.intellij.execution.process.ProcessHandler;

public final class CoverageHelper {
  private CoverageHelper() {
  }

  public static void attachToProcess(RunConfigurationBase configuration, ProcessHandler handler, RunnerSettings runnerSettings) {
  }
}
