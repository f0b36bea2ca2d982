// Stand-in for the IDE platform's CoverageSuite: one coverage run's data.
package com.intellij.coverage;

public interface CoverageSuite {
  String getPresentableName();

  long getLastCoverageTimeStamp();
}
