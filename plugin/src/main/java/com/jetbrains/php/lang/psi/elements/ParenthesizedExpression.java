package com.jetbrains.php.lang.psi.elements;

import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.Nullable;

/**
 * An expression in parentheses.
 */
public interface ParenthesizedExpression extends PhpExpression {
  @Nullable PhpPsiElement getArgument();

  Condition<PsiElement> INSTANCEOF = element -> element instanceof ParenthesizedExpression;

  /**
   * The expression inside all the nested parentheses.
   */
  @Nullable PhpPsiElement unparenthesize();

  /**
   * The expression inside all the nested parentheses (the same as unparenthesize).
   */
  @Nullable PhpPsiElement extract();
}
