// Stand-in for the IDE platform's CoverageEnabledConfiguration: the coverage settings attached to a run configuration, made by
// the registered coverage engine that applies to it; the report file of its run.
package com.intellij.execution.configurations.coverage;

import com.intellij.coverage.CoverageRunner;
import com.intellij.execution.configurations.RunConfigurationBase;

public abstract class CoverageEnabledConfiguration {
  private static final com.intellij.openapi.extensions.ExtensionPointName<com.intellij.coverage.CoverageEngine> ENGINES =
    com.intellij.openapi.extensions.ExtensionPointName.create("com.intellij.coverageEngine");
  private static final java.util.Map<RunConfigurationBase, CoverageEnabledConfiguration> ourConfigurations =
    java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());
  private final RunConfigurationBase myConfiguration;
  private CoverageRunner myCoverageRunner;
  private com.intellij.coverage.CoverageEngine myCoverageEngine;
  private String myCoverageFilePath;

  /** The coverage settings of the configuration, made once by the first registered engine that applies to it; null if none does. */
  public static CoverageEnabledConfiguration getOrCreate(RunConfigurationBase configuration) {
    synchronized (ourConfigurations) {
      CoverageEnabledConfiguration result = ourConfigurations.get(configuration);
      if (result != null) return result;
      for (com.intellij.coverage.CoverageEngine engine : ENGINES.getExtensionList()) {
        if (!engine.isApplicableTo(configuration)) continue;
        result = engine.createCoverageEnabledConfiguration(configuration);
        result.myCoverageEngine = engine;
        ourConfigurations.put(configuration, result);
        return result;
      }
      return null;
    }
  }

  public com.intellij.coverage.CoverageEngine getCoverageEngine() {
    return myCoverageEngine;
  }

  /** Where the run writes its coverage report. */
  public String getCoverageFilePath() {
    return myCoverageFilePath;
  }

  public void setCoverageFilePath(String coverageFilePath) {
    myCoverageFilePath = coverageFilePath;
  }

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
