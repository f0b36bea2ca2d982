// Stand-in for the IDE platform's CoverageHelper: hooks coverage collection to a started run: when it ends, the project's
// coverage data manager reads what it gathered.
package com.intellij.coverage;

import com.intellij.execution.configurations.RunConfigurationBase;
import com.intellij.execution.configurations.RunnerSettings;
import com.intellij.execution.process.ProcessHandler;

public final class CoverageHelper {
  private CoverageHelper() {
  }

  public static void attachToProcess(RunConfigurationBase configuration, ProcessHandler handler, RunnerSettings runnerSettings) {
    handler.addProcessListener(new com.intellij.execution.process.ProcessListener() {
      @Override
      public void processTerminated(com.intellij.execution.process.ProcessEvent event) {
        CoverageDataManager.getInstance(configuration.getProject()).processGatheredCoverage(configuration, runnerSettings);
      }
    });
  }
}
