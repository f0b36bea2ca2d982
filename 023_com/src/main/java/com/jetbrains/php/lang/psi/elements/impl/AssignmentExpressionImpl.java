/*
 * Tree node for an assignment: the left side is the first PSI child and the right side is the
 * first later sibling that is an expression. PHP visitors are routed to the assignment visit
 * method.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AssignmentExpressionImpl extends PhpExpressionImpl implements AssignmentExpression {
  public AssignmentExpressionImpl(ASTNode astNode) {
    super(astNode);
  }

  @Nullable
  public PhpPsiElement getVariable() {
    return getFirstPsiChild();
  }

  @Nullable
  public PhpPsiElement getValue() {
    // The first child is never taken as the value, even when it is an expression.
    PhpPsiElement firstChild = getFirstPsiChild();
    PhpPsiElement current = firstChild;
    // Steps past non-expression siblings between the two sides. For children [variable, operator
    // element, expression] the result is the expression, and with no later expression the loop
    // ends on null.
    while (current != null) {
      current = current.getNextPsiSibling();
      if(current instanceof PhpExpression) break;
    }

    // no right operand
    if (current == null) return null;

    return (PhpPsiElement) current;
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof PhpElementVisitor) {
      ((PhpElementVisitor) visitor).visitPhpAssignmentExpression(this);
    }
    else {
      visitor.visitElement(this);
    }
  }
}
