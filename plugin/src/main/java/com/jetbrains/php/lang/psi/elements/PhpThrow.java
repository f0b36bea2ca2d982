/*
 * Declares a throw statement; the thrown value comes through StatementWithArgument.
 */
package com.jetbrains.php.lang.psi.elements;

import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;

/**
 * A throw statement.
 */
public interface PhpThrow extends StatementWithArgument {
  /**
   * Matches any PsiElement that implements PhpThrow; null gives false.
   */
  Condition<PsiElement> INSTANCEOF = element -> element instanceof PhpThrow;
}
