/*
 * PSI contract for a for-loop statement that exposes its three header sections as expression
 * arrays.
 */
package com.jetbrains.php.lang.psi.elements;

import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

public interface For extends ControlStatement {
  Condition<PsiElement> INSTANCEOF = new Condition<PsiElement>() {
    @Override
    public boolean value(PsiElement use) {
      return use instanceof For;
    }
  };

  /**
   * Each section may hold several expressions, and a missing section must come back as an empty
   * array, not null.
   */
  @NotNull
  PhpPsiElement[] getInitialExpressions();

  @NotNull
  PhpPsiElement[] getConditionalExpressions();

  @NotNull
  PhpPsiElement[] getRepeatedExpressions();
}
