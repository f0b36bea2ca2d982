package com.jetbrains.php.lang.psi.elements;

import org.jetbrains.annotations.Nullable;

/**
 * An exit or die expression.
 */
public interface PhpExit extends PhpExpression {
  @Nullable PhpPsiElement getArgument();
}
