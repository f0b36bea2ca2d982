/*
 * PSI node for an expression wrapped in parentheses. Both unwrapping methods descend through
 * directly nested parentheses to the innermost content, and they differ only in what they return
 * when the innermost pair is empty.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.lang.psi.elements.ParenthesizedExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ParenthesizedExpressionImpl extends PhpExpressionImpl implements ParenthesizedExpression
{
  public ParenthesizedExpressionImpl(ASTNode node) {
    super(node);
  }

  @Nullable
  public PhpPsiElement getArgument() {
    // The argument is the first PHP child, so empty parentheses give null.
    return getFirstPsiChild();
  }

  @NotNull
  public PhpPsiElement unparenthesize() {
    // For '((a))' the loop ends with curChild set to 'a' and returns it, while for '(())' it stops
    // on the inner empty pair and returns that pair, never null.
    ParenthesizedExpression curElement = this;
    PhpPsiElement curChild = curElement.getArgument();
    while (curChild != null && curChild instanceof ParenthesizedExpression) {
      curElement = (ParenthesizedExpression) curChild;
      curChild = curElement.getArgument();
    }
    if (curChild == null) {
      return curElement;
    }
    else {
      return curChild;
    }
  }

  @Nullable
  public PhpPsiElement extract() {
    // This is the same descent as unparenthesize, but an empty innermost pair yields null, so
    // callers must handle null.
    ParenthesizedExpression curElement = this;
    PhpPsiElement curChild = curElement.getArgument();
    while (curChild != null && curChild instanceof ParenthesizedExpression) {
      curElement = (ParenthesizedExpression) curChild;
      curChild = curElement.getArgument();
    }
    return curChild;
  }

  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof PhpElementVisitor)
      ((PhpElementVisitor) visitor).visitPhpParenthesizedExpression(this);
    else
      visitor.visitElement(this);
  }
}
