/*
 * Gives access to the parts of a PHP ternary expression by walking its PSI children in order. The
 * first child is the condition, its next PSI sibling is the first branch, and that branch's
 * sibling is the second branch.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.TernaryExpression;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TernaryExpressionImpl extends PhpExpressionImpl implements TernaryExpression {
  public TernaryExpressionImpl(ASTNode node) {
    super(node);
  }
  @Nullable
  @Override
  public PhpPsiElement getCondition() {
    return getFirstPsiChild();
  }

  @Override
  public boolean isShort() {
    // Only two children means the short form "a ?: b". The condition then also serves as the true
    // variant, and the single branch is the false variant.
    return getSecondExpression() == null;
  }

  @Nullable
  @Override
  public PhpPsiElement getTrueVariant() {
    if (!isShort()) {
      return getFirstExpression();
    }
    return getCondition();
  }

  @Nullable
  @Override
  public PhpPsiElement getFalseVariant() {
    if (!isShort()) {
      return getSecondExpression();
    }
    return getFirstExpression();
  }

  @Nullable
  private PhpPsiElement getFirstExpression() {
    PhpPsiElement c = getCondition();

    return c != null ? c.getNextPsiSibling() : null;
  }

  @Nullable
  private PhpPsiElement getSecondExpression() {
    PhpPsiElement c = getFirstExpression();

    return c != null ? c.getNextPsiSibling() : null;
  }

  @Override
  protected void accept(@NotNull PhpElementVisitor visitor) {
    visitor.visitPhpTernaryExpression(this);
  }
}
