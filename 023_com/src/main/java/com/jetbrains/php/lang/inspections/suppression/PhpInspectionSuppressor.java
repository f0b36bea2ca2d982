/*
 * Connects PHP to the platform's inspection suppression by delegating both the suppressed check
 * and the list of suppress fixes to PhpSuppressionUtil.
 */
package com.jetbrains.php.lang.inspections.suppression;

import com.intellij.codeInspection.InspectionSuppressor;
import com.intellij.codeInspection.SuppressQuickFix;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpInspectionSuppressor implements InspectionSuppressor {

  @Override
  public boolean isSuppressedFor(@NotNull PsiElement element, @NotNull String toolId) {
    return PhpSuppressionUtil.isSuppressedFor(element, toolId);
  }

  /**
   * A null element is accepted; the same statement-level fix is offered regardless.
   */
  @NotNull
  @Override
  public SuppressQuickFix[] getSuppressActions(@Nullable PsiElement element, @NotNull String toolId) {
    return PhpSuppressionUtil.getSuppressActions(element, toolId);
  }
}
