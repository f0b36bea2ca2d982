// Stand-in for the IDE platform's CoverageEngine: which run configurations get coverage and how their suites are made.
package com.intellij.coverage;

import com.intellij.execution.configurations.RunConfigurationBase;
import com.intellij.execution.configurations.coverage.CoverageEnabledConfiguration;
import com.intellij.openapi.project.Project;

public abstract class CoverageEngine {
  public boolean isApplicableTo(RunConfigurationBase conf) {
    return false;
  }

  public CoverageEnabledConfiguration createCoverageEnabledConfiguration(RunConfigurationBase conf) {
    return null;
  }

  /** What the editor and the project view show of a suite's coverage. */
  public abstract BaseCoverageAnnotator getCoverageAnnotator(Project project);

  public CoverageSuite createCoverageSuite(String name, Project project, CoverageRunner runner,
                                           CoverageFileProvider fileProvider, long timestamp,
                                           CoverageEnabledConfiguration config) {
    return null;
  }
}
