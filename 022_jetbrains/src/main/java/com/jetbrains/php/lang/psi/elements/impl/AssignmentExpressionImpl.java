/*
 * Exposes an assignment's target and assigned value as PSI children, and dispatches PHP visitors
 * to visitPhpAssignmentExpression.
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
  public AssignmentExpressionImpl(ASTNode node) {
    super(node);
  }

  @Override
  @Nullable
  public PhpPsiElement getVariable() {
    // The target is the first PSI child, for example `$a` in `$a = 1`.
    return getFirstPsiChild();
  }

  @Override
  @Nullable
  public PhpPsiElement getValue() {
    PhpPsiElement element = getFirstPsiChild();

    // Starts from the sibling after the target and steps forward until it reaches a PhpExpression.
    // Siblings that are not expressions are skipped. The result is null when there is no target or
    // no later expression, and the target itself is never returned.
    while (null != element) {
      element = element.getNextPsiSibling();
      if ((element instanceof PhpExpression)) {
        break;
      }
    }

    return element;
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof PhpElementVisitor) {
      ((PhpElementVisitor)visitor).visitPhpAssignmentExpression(this);
    }
    else {
      // Visitors that are not PHP-aware see this node only as a generic element.
      visitor.visitElement(this);
    }
  }
}
