// Stand-in for the IDE platform's CoverageSuite: one coverage run's data.
package com.intellij.coverage;

public interface CoverageSuite {
  String getPresentableName();

  long getLastCoverageTimeStamp();

  /** The data of the suite's report, as its runner reads it. */
  com.intellij.rt.coverage.data.ProjectData getCoverageData(CoverageDataManager manager);
}
