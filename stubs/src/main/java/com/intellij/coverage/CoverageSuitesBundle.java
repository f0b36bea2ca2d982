// Stand-in for the IDE platform's CoverageSuitesBundle: the coverage suites shown together and their data, read once.
package com.intellij.coverage;

import com.intellij.rt.coverage.data.ProjectData;

public class CoverageSuitesBundle {
  private final CoverageDataManager myManager;
  private final CoverageSuite[] mySuites;
  private ProjectData myData;

  public CoverageSuitesBundle(CoverageDataManager manager, CoverageSuite... suites) {
    myManager = manager;
    mySuites = suites;
  }

  public CoverageSuite[] getSuites() {
    return mySuites;
  }

  /** The files of every suite's report; where two suites report a file, the later one's lines stand. */
  public synchronized ProjectData getCoverageData() {
    if (myData == null) {
      myData = new ProjectData();
      for (CoverageSuite suite : mySuites) {
        ProjectData data = suite.getCoverageData(myManager);
        if (data == null) continue;
        data.getClasses().forEach((name, classData) -> myData.getOrCreateClassData(name).setLines(classData.getLines()));
      }
    }
    return myData;
  }
}
