// Stand-in for the IDE platform's SliceAnalysisParams: the direction and scope of a data-flow slice.
package com.intellij.slicer;

import com.intellij.analysis.AnalysisScope;

public class SliceAnalysisParams {
  /** True: what flows into the element; false: where its value goes. */
  public boolean dataFlowToThis = true;
  public boolean showInstanceDereferences = true;
  public AnalysisScope scope;
}
