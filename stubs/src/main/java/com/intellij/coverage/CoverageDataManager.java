// Stand-in for the IDE platform's CoverageDataManager: the coverage data currently shown in a project (none here).
package com.intellij.coverage;

public abstract class CoverageDataManager {
  public CoverageSuitesBundle getCurrentSuitesBundle() {
    return null;
  }
}
