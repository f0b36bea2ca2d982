/*
 * Tree node for an array access: it exposes the index element that follows the accessed operand
 * and routes PHP visitors to their own visit method.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.ArrayIndex;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ArrayAccessExpressionImpl extends PhpExpressionImpl implements ArrayAccessExpression {
  public ArrayAccessExpressionImpl(ASTNode astNode) {
    super(astNode);
  }

  @Nullable
  public ArrayIndex getIndex() {
    PhpPsiElement firstChild = getFirstPsiChild();

    // no left operand
    if (firstChild == null) return null;

    PhpPsiElement nextChild = firstChild.getNextPsiSibling();
    // The index must be the very next PSI sibling of the operand; anything else there gives null.
    return nextChild instanceof ArrayIndex ? (ArrayIndex)nextChild : null;
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    // Visitors that are not PHP visitors fall back to the generic visitElement.
    if (visitor instanceof PhpElementVisitor) {
      ((PhpElementVisitor) visitor).visitPhpArrayAccessExpression(this);
    }
    else {
      visitor.visitElement(this);
    }
  }
}
