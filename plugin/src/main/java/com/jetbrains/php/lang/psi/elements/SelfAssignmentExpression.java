package com.jetbrains.php.lang.psi.elements;

import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.Nullable;

/**
 * A compound assignment such as a += b or a .= b.
 */
public interface SelfAssignmentExpression extends AssignmentExpression {
  @Nullable PsiElement getOperation();

  @Nullable IElementType getOperationType();
}
