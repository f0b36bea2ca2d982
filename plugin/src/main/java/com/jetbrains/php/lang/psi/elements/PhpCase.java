package com.jetbrains.php.lang.psi.elements;

import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.Nullable;

/**
 * A case (or default) clause of a switch.
 */
public interface PhpCase extends PhpPsiElement {
  Condition<PsiElement> INSTANCEOF = element -> element instanceof PhpCase;

  @Nullable PsiElement getArgument();

  @Nullable Statement getStatement();

  /**
   * The value after case; null for default.
   */
  @Nullable PhpPsiElement getCondition();
}
