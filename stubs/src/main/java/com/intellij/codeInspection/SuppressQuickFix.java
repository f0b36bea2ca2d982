// Stand-in for the IDE platform's SuppressQuickFix: a fix that suppresses an inspection at a place.
package com.intellij.codeInspection;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;

public interface SuppressQuickFix extends LocalQuickFix {
  SuppressQuickFix[] EMPTY_ARRAY = new SuppressQuickFix[0];

  boolean isAvailable(Project project, PsiElement context);

  default boolean isSuppressAll() {
    return false;
  }
}
