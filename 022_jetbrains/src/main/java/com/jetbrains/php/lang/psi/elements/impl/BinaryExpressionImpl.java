/*
 * Gives access to a binary expression's two operands and its operator. Operands are taken by
 * position among the PSI children, and the operator is the first child token in the
 * binary-operator token set.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BinaryExpressionImpl extends PhpExpressionImpl implements BinaryExpression {
  public BinaryExpressionImpl(ASTNode node) {
    super(node);
  }

  @Override
  @Nullable
  public PsiElement getLeftOperand() {
    return getFirstPsiChild();
  }

  @Override
  @Nullable
  public PsiElement getRightOperand() {
    // The right operand is the PSI sibling that follows the left one. In `$a + $b`, that is `$b`.
    final PhpPsiElement child = getFirstPsiChild();

    return child != null ? child.getNextPsiSibling() : null;
  }

  @Override
  public PsiElement getOperation() {
    // Returns null when no child token belongs to the binary-operator set.
    return findChildByType(PhpTokenTypes.tsBINARY_OPS);
  }

  @Override
  public IElementType getOperationType() {
    final PsiElement op = findChildByType(PhpTokenTypes.tsBINARY_OPS);

    // Returns the operator token's element type, for example the type of `+`. Returns null when
    // there is no operator child.
    return op != null ? op.getNode().getElementType() : null;
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof PhpElementVisitor) {
      ((PhpElementVisitor)visitor).visitPhpBinaryExpression(this);
    }
    else {
      visitor.visitElement(this);
    }
  }
}
