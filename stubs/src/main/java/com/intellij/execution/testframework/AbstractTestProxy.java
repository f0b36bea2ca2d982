// Stand-in for the IDE platform's AbstractTestProxy: a node of the test results tree.
package com.intellij.execution.testframework;

import java.util.List;

public abstract class AbstractTestProxy {
  public abstract String getName();

  public abstract AbstractTestProxy getParent();

  public abstract boolean isLeaf();

  public abstract List<? extends AbstractTestProxy> getChildren();

  public abstract String getLocationUrl();


  /** Where the test is in the code, found through its location url; the stand-in finds none. */
  public com.intellij.execution.Location getLocation(com.intellij.openapi.project.Project project,
                                                    com.intellij.psi.search.GlobalSearchScope searchScope) {
    return null;
  }
}
