/*
 * Declares the clone expression node and the cloned operand.
 */
package com.jetbrains.php.lang.psi.elements;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.Nullable;

/**
 * A clone expression.
 */
public interface PhpClone extends PhpExpression {
  /** The cloned object. */
  @Nullable PhpPsiElement getObject();

  /**
   * Returns the same element as getObject, under the shared argument name; null when there is no
   * operand.
   */
  default @Nullable PsiElement getArgument() {
    return getObject();
  }
}
