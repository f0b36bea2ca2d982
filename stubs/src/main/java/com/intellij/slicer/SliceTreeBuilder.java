// Stand-in for the IDE platform's SliceTreeBuilder: builds the slice tree of a slice panel (no panel here).
package com.intellij.slicer;

public class SliceTreeBuilder {
  public boolean dataFlowToThis;
}
