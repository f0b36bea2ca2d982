/*
 * Declares a print expression whose printed operand may be null.
 */
package com.jetbrains.php.lang.psi.elements;

import org.jetbrains.annotations.Nullable;

/**
 * A print expression.
 */
public interface PhpPrintExpression extends PhpExpression {
  @Nullable PhpPsiElement getArgument();
}
