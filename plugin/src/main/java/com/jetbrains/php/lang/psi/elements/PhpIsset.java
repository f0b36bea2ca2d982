/*
 * Declares the PSI node for isset(...), the expressions it checks, and a type test.
 */
package com.jetbrains.php.lang.psi.elements;

import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

/**
 * An isset(...) expression.
 */
public interface PhpIsset extends PhpExpression {
  PhpExpression @NotNull [] getVariables();

  /**
   * Matches any PsiElement that implements PhpIsset; a null element gives false.
   */
  Condition<PsiElement> INSTANCEOF = element -> element instanceof PhpIsset;
}
