package com.jetbrains.php.lang.inspections.quickfix;

import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.inspections.controlFlow.PhpNavigateToElementQuickFix;
import org.jetbrains.annotations.NotNull;

/**
 * Moves the caret to another occurrence of a duplicated element, such as the next equal array key.
 */
public class PhpNavigateToDuplicateElementQuickFix extends PhpNavigateToElementQuickFix {
  public PhpNavigateToDuplicateElementQuickFix(@NotNull PsiElement duplicate, @IntentionFamilyName String text) {
    super(duplicate, text);
  }
}
