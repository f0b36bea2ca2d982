/*
 * Wraps an expression in parentheses and offers two ways to peel nested parentheses off. The two
 * ways differ only in what they return when the innermost pair is empty.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.lang.psi.elements.ParenthesizedExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ParenthesizedExpressionImpl extends PhpExpressionImpl implements ParenthesizedExpression {

  public ParenthesizedExpressionImpl(ASTNode astNode) {
    super(astNode);
  }

  @Nullable
  @Override
  public PhpPsiElement getArgument() {
    // The argument is the first PHP child, or null for empty parentheses.
    return getFirstPsiChild();
  }

  @NotNull
  @Override
  public PhpPsiElement unparenthesize() {
    // Descends while the child is itself parenthesized. "((a))" yields "a". Empty "(())" yields
    // the inner parenthesized expression instead of null.
    ParenthesizedExpression curElement = this;
    PhpPsiElement curChild = curElement.getArgument();
    while (curChild != null && curChild instanceof ParenthesizedExpression) {
      curElement = (ParenthesizedExpression) curChild;
      curChild = curElement.getArgument();
    }
    final PhpPsiElement phpPsiElement = curChild == null ? curElement : curChild;
    return phpPsiElement;
  }

  @Nullable
  @Override
  public PhpPsiElement extract() {
    // Same descent as unparenthesize, but "(())" yields null, since the last child examined is
    // returned directly.
    ParenthesizedExpression curElement = this;
    PhpPsiElement curChild = curElement.getArgument();
    while (curChild != null && curChild instanceof ParenthesizedExpression) {
      curElement = (ParenthesizedExpression) curChild;
      curChild = curElement.getArgument();
    }
    return curChild;
  }

  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof PhpElementVisitor) {
      ((PhpElementVisitor)visitor).visitPhpParenthesizedExpression(this);
    } else {
      visitor.visitElement(this);
    }

  }
}
