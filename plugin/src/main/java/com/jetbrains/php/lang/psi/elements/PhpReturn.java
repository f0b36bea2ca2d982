/*
 * Declares a return statement; the returned value comes through StatementWithArgument.
 */
package com.jetbrains.php.lang.psi.elements;

import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;

/**
 * A return statement.
 */
public interface PhpReturn extends StatementWithArgument {
  /**
   * Matches any PsiElement that implements PhpReturn; null gives false.
   */
  Condition<PsiElement> INSTANCEOF = element -> element instanceof PhpReturn;
}
