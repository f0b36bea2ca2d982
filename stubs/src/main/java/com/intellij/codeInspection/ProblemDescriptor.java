// Stand-in for the IDE platform's ProblemDescriptor: one reported problem.
package com.intellij.codeInspection;

import com.intellij.psi.PsiElement;

public interface ProblemDescriptor {
  PsiElement getPsiElement();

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
}
