/*
 * Exposes the two operands of a binary expression and its operator, both as the operator element
 * and as its token type; each may be null.
 */
package com.jetbrains.php.lang.psi.elements;

import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.Nullable;

/**
 * An expression with an operator between two operands.
 */
public interface BinaryExpression extends PhpExpression {
  @Nullable PsiElement getLeftOperand();

  @Nullable PsiElement getRightOperand();

  @Nullable PsiElement getOperation();

  @Nullable IElementType getOperationType();
}
