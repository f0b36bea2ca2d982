// Stand-in for the IDE platform's RedundantSuppressionDetector: finds suppressions that suppress nothing.
package com.intellij.codeInspection;

import com.intellij.psi.PsiElement;

public interface RedundantSuppressionDetector {
  String getSuppressionIds(PsiElement element);

  boolean isSuppressionFor(PsiElement elementWithSuppression, PsiElement place, String toolId);

  LocalQuickFix createRemoveRedundantSuppressionFix(String toolId);
}
