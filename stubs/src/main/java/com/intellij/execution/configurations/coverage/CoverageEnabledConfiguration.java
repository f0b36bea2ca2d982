// Stand-in for the IDE platform's CoverageEnabledConfiguration: the coverage settings attached to a run configuration.
package com.intellij.execution.configurations.coverage;

import com.intellij.coverage.CoverageRunner;
import com.intellij.execution.configurations.RunConfigurationBase;

public abstract class CoverageEnabledConfiguration {
  private final RunConfigurationBase myConfiguration;
  private CoverageRunner myCoverageRunner;

  protected CoverageEnabledConfiguration(RunConfigurationBase configuration) {
    myConfiguration = configuration;
  }

  public RunConfigurationBase getConfiguration() {
    return myConfiguration;
  }

  public CoverageRunner getCoverageRunner() {
    return myCoverageRunner;
  }

  public void setCoverageRunner(CoverageRunner coverageRunner) {
    myCoverageRunner = coverageRunner;
  }

  public long createTimestamp() {
    return System.currentTimeMillis();
  }
}
