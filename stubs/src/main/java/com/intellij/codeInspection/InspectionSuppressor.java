// Stand-in for the IDE platform's InspectionSuppressor: tells whether an inspection is suppressed at an element and offers suppress fixes.
package com.intellij.codeInspection;

import com.intellij.psi.PsiElement;

public interface InspectionSuppressor {
  boolean isSuppressedFor(PsiElement element, String toolId);

  SuppressQuickFix[] getSuppressActions(PsiElement element, String toolId);
}
