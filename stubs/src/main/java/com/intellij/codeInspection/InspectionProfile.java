// Stand-in for the IDE platform's InspectionProfile: which inspections are on, and at what level.
package com.intellij.codeInspection;

import com.intellij.codeHighlighting.HighlightDisplayLevel;
import com.intellij.codeInsight.daemon.HighlightDisplayKey;
import com.intellij.codeInspection.ex.InspectionToolWrapper;
import com.intellij.psi.PsiElement;

public interface InspectionProfile {
  String getName();

  InspectionToolWrapper<?, ?> getInspectionTool(String shortName, PsiElement element);

  boolean isToolEnabled(HighlightDisplayKey key, PsiElement element);

  HighlightDisplayLevel getErrorLevel(HighlightDisplayKey key, PsiElement element);
}
