// Stand-in for the IDE platform's InspectionElement: an inspection shown as a documentation target.
package com.intellij.codeInspection.actions;

import com.intellij.codeInspection.ex.InspectionToolWrapper;
import com.intellij.psi.PsiManager;

public class InspectionElement {
  private final InspectionToolWrapper<?, ?> myToolWrapper;

  public InspectionElement(InspectionToolWrapper<?, ?> toolWrapper, PsiManager manager) {
    myToolWrapper = toolWrapper;
  }

  public InspectionToolWrapper<?, ?> getToolWrapper() {
    return myToolWrapper;
  }
}
