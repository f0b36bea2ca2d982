/*
 * Wraps a DQL path expression made of an identification variable and a state field. It exposes
 * both children by type and routes a DQL visitor to visitStateFieldPathExpression, while any other
 * visitor gets the generic wrapper visit.
 */
package com.jetbrains.php.dql.psi.impl;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.dql.psi.DqlIdentificationVariable;
import com.jetbrains.php.dql.psi.DqlStateField;
import com.jetbrains.php.dql.psi.DqlStateFieldPathExpression;
import com.jetbrains.php.dql.psi.DqlVisitor;

import org.jetbrains.annotations.NotNull;

public class DqlStateFieldPathExpressionImpl extends ASTWrapperPsiElement implements DqlStateFieldPathExpression {
  public DqlStateFieldPathExpressionImpl(@NotNull ASTNode node) {
    super(node);
  }

  public void accept(@NotNull DqlVisitor visitor) {
    visitor.visitStateFieldPathExpression(this);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    // The cast selects the typed overload at compile time, so this call does not come back into
    // this method.
    if (visitor instanceof DqlVisitor) accept((DqlVisitor)visitor);
    else super.accept(visitor);
  }

  @Override
  public @NotNull DqlIdentificationVariable getIdentificationVariable() {
    // Searches the direct children for the first element of this type; the @NotNull contract
    // relies on the parsed tree holding one.
    return findNotNullChildByClass(DqlIdentificationVariable.class);
  }

  @Override
  public @NotNull DqlStateField getStateField() {
    // Looked up by type among the children, like the variable, so the two never depend on their
    // position.
    return findNotNullChildByClass(DqlStateField.class);
  }
}
