// Stand-in for the IDE platform's ProblemDescriptor: one reported problem.
package com.intellij.codeInspection;

import com.intellij.psi.PsiElement;

public interface ProblemDescriptor {
  PsiElement getPsiElement();

  /** The range of the problem inside its element, or null for the whole element. */
  default com.intellij.openapi.util.TextRange getTextRangeInElement() {
    return null;
  }

  default String getDescriptionTemplate() {
    return "";
  }

  default PsiElement getStartElement() {
    return getPsiElement();
  }

  /** The fixes offered, or null when there are none. */
  default LocalQuickFix[] getFixes() {
    return null;
  }


  default ProblemHighlightType getHighlightType() {
    return ProblemHighlightType.GENERIC_ERROR_OR_WARNING;
  }
}
