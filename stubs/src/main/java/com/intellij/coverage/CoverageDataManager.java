// Stand-in for the IDE platform's CoverageDataManager: the coverage data currently shown in a project, taken from the report
// of a finished coverage run through its engine's suite.
package com.intellij.coverage;

import com.intellij.execution.configurations.RunConfigurationBase;
import com.intellij.execution.configurations.RunnerSettings;
import com.intellij.execution.configurations.coverage.CoverageEnabledConfiguration;
import com.intellij.openapi.project.Project;

import java.io.File;
import java.util.Map;
import java.util.WeakHashMap;

public abstract class CoverageDataManager {
  private static final Map<Project, CoverageDataManager> ourManagers = new WeakHashMap<>();
  private final Project myProject;
  private CoverageSuitesBundle myCurrentSuitesBundle;

  protected CoverageDataManager(Project project) {
    myProject = project;
  }

  public static CoverageDataManager getInstance(Project project) {
    synchronized (ourManagers) {
      return ourManagers.computeIfAbsent(project, p -> new CoverageDataManager(p) {});
    }
  }

  public CoverageSuitesBundle getCurrentSuitesBundle() {
    return myCurrentSuitesBundle;
  }

  /** Makes a suite of the configuration's report (if the run wrote one) with its engine and shows it. */
  public void processGatheredCoverage(RunConfigurationBase configuration, RunnerSettings runnerSettings) {
    CoverageEnabledConfiguration coverage = CoverageEnabledConfiguration.getOrCreate(configuration);
    if (coverage == null || coverage.getCoverageFilePath() == null) return;
    File report = new File(coverage.getCoverageFilePath());
    if (!report.isFile() || report.length() == 0) return;
    CoverageFileProvider fileProvider = new CoverageFileProvider() {
      @Override
      public String getCoverageDataFilePath() {
        return report.getPath();
      }

      @Override
      public boolean ensureFileExists() {
        return report.exists();
      }
    };
    CoverageSuite suite = coverage.getCoverageEngine().createCoverageSuite(configuration.getName(), myProject, coverage.getCoverageRunner(),
                                                                            fileProvider, report.lastModified(), coverage);
    if (suite != null) coverageGathered(suite);
  }

  public void coverageGathered(CoverageSuite suite) {
    myCurrentSuitesBundle = new CoverageSuitesBundle(this, suite);
  }
}
