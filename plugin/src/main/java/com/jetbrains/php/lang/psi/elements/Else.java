/*
 * PSI contract for an else branch, with an instanceof predicate for filtering.
 */
package com.jetbrains.php.lang.psi.elements;

import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.Nullable;

public interface Else extends Statement {
  Condition<PsiElement> INSTANCEOF = new Condition<PsiElement>() {
    public boolean value(PsiElement use) {
      return use instanceof Else;
    }
  };

  /**
   * Nullable, so callers must handle an else that has no statement.
   */
  @Nullable
  PhpPsiElement getStatement();
}
