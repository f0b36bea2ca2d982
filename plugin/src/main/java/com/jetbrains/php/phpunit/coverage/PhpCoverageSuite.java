/*
 * Holds one PHP coverage run's name, project, runner, report location and timestamp, all fixed at
 * construction. It loads the run's data on request by passing the report file to the runner.
 */
package com.jetbrains.php.phpunit.coverage;

import com.intellij.coverage.CoverageDataManager;
import com.intellij.coverage.CoverageFileProvider;
import com.intellij.coverage.CoverageRunner;
import com.intellij.coverage.CoverageSuite;
import com.intellij.openapi.project.Project;
import com.intellij.rt.coverage.data.ProjectData;

import java.io.File;

import org.jetbrains.annotations.NotNull;

/**
 * One PHP coverage run: its name, project, the runner that reads its report, where the report is and when it was taken.
 */
public class PhpCoverageSuite implements CoverageSuite {
  private final String myName;
  private final Project myProject;
  private final CoverageRunner myRunner;
  private final CoverageFileProvider myFileProvider;
  private final long myTimestamp;

  public PhpCoverageSuite(@NotNull String name, @NotNull Project project, @NotNull CoverageRunner runner,
                          @NotNull CoverageFileProvider fileProvider, long timestamp) {
    myName = name;
    myProject = project;
    myRunner = runner;
    myFileProvider = fileProvider;
    myTimestamp = timestamp;
  }

  @Override
  public String getPresentableName() {
    return myName;
  }

  @Override
  public long getLastCoverageTimeStamp() {
    return myTimestamp;
  }

  public Project getProject() {
    return myProject;
  }

  public CoverageRunner getRunner() {
    return myRunner;
  }

  public CoverageFileProvider getCoverageDataFileProvider() {
    return myFileProvider;
  }

  /**
   * The manager argument is not used. The path is asked of the provider on each call, so the
   * report is re-read from disk every time, and the runner alone decides how it is parsed and what
   * a bad report gives.
   */
  @Override
  public ProjectData getCoverageData(CoverageDataManager manager) {
    return myRunner.loadCoverageData(new File(myFileProvider.getCoverageDataFilePath()), this);
  }
}
