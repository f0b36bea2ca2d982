// Stand-in for the IDE platform's SMTestProxy: a test or suite in the results tree built from test runner messages.
package com.intellij.execution.testframework.sm.runner;

import com.intellij.execution.testframework.AbstractTestProxy;

import java.util.ArrayList;
import java.util.List;

public class SMTestProxy extends AbstractTestProxy {
  private final String myName;
  private final boolean mySuite;
  private final String myLocationUrl;
  private SMTestProxy myParent;
  private final List<SMTestProxy> myChildren = new ArrayList<>();
  private Long myDuration;

  public SMTestProxy(String name, boolean isSuite, String locationUrl) {
    myName = name;
    mySuite = isSuite;
    myLocationUrl = locationUrl;
  }

  @Override
  public String getName() {
    return myName;
  }

  @Override
  public SMTestProxy getParent() {
    return myParent;
  }

  @Override
  public boolean isLeaf() {
    return myChildren.isEmpty();
  }

  public boolean isSuite() {
    return mySuite;
  }

  public void addChild(SMTestProxy child) {
    myChildren.add(child);
    child.myParent = this;
  }

  @Override
  public String getLocationUrl() {
    return myLocationUrl;
  }

  @Override
  public List<SMTestProxy> getChildren() {
    return myChildren;
  }

  public void setDuration(long duration) {
    myDuration = duration;
  }

  /**
   * For a suite this gives only what setDuration stored, or null if it was never set; the IDE's
   * SMTestProxy instead works out a suite's duration from its children's known durations.
   */
  public Long getDuration() {
    return myDuration;
  }

  public static class SMRootTestProxy extends SMTestProxy {
    private boolean myTestsReporterAttached;

    public SMRootTestProxy() {
      super("[root]", true, null);
    }

    public void setTestsReporterAttached() {
      myTestsReporterAttached = true;
    }

    public boolean isTestsReporterAttached() {
      return myTestsReporterAttached;
    }

    public boolean isEmptySuite() {
      return getChildren().isEmpty();
    }
  }

  /** The root of the tree this test belongs to, or null when the tree has no root proxy. */
  public SMRootTestProxy getRoot() {
    SMTestProxy proxy = this;
    while (proxy.getParent() != null) proxy = proxy.getParent();
    return proxy instanceof SMRootTestProxy root ? root : null;
  }
}
