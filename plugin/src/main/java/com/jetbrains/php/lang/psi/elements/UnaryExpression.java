package com.jetbrains.php.lang.psi.elements;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.Nullable;

/**
 * An expression with one operand: !a, -a, ++a, a++, (int)a, &a and the like.
 */
public interface UnaryExpression extends PhpExpression {
  @Nullable PsiElement getOperation();

  @Nullable PhpPsiElement getValue();

  /**
   * The operand, as callers of the newer name read it.
   */
  default @Nullable PhpPsiElement getValue_2() {
    return getValue();
  }
}
