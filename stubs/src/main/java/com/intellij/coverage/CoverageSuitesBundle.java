// Stand-in for the IDE platform's CoverageSuitesBundle: the coverage suites shown together.
package com.intellij.coverage;

public class CoverageSuitesBundle {
  private final CoverageSuite[] mySuites;

  public CoverageSuitesBundle(CoverageSuite... suites) {
    mySuites = suites;
  }

  public CoverageSuite[] getSuites() {
    return mySuites;
  }
}
