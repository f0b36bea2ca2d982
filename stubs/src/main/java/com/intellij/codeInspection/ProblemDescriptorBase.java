// Stand-in for the IDE platform's ProblemDescriptorBase: a problem over the elements from start to end (showTooltip is not kept).
package com.intellij.codeInspection;

import com.intellij.codeInspection.ex.ProblemDescriptorImpl;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;

public class ProblemDescriptorBase extends ProblemDescriptorImpl {
  public ProblemDescriptorBase(PsiElement startElement, PsiElement endElement, String descriptionTemplate, LocalQuickFix[] fixes,
                               ProblemHighlightType highlightType, boolean isAfterEndOfLine, TextRange rangeInElement,
                               boolean showTooltip, boolean onTheFly) {
    super(startElement, endElement, descriptionTemplate, fixes, highlightType, isAfterEndOfLine, rangeInElement, onTheFly);
  }
}
