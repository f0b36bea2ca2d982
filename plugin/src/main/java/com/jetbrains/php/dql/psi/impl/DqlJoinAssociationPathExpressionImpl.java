/*
 * Wraps one AST node as a DQL PSI element that dispatches DQL visitors to
 * visitJoinAssociationPathExpression and exposes two of its direct children. The identification
 * variable is read as a required child and the collection-valued association field as an optional
 * one.
 */
package com.jetbrains.php.dql.psi.impl;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.dql.psi.DqlCollectionValuedAssociationField;
import com.jetbrains.php.dql.psi.DqlIdentificationVariable;
import com.jetbrains.php.dql.psi.DqlJoinAssociationPathExpression;
import com.jetbrains.php.dql.psi.DqlVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DqlJoinAssociationPathExpressionImpl extends ASTWrapperPsiElement implements DqlJoinAssociationPathExpression {
  public DqlJoinAssociationPathExpressionImpl(@NotNull ASTNode node) {
    super(node);
  }

  public void accept(@NotNull DqlVisitor visitor) {
    visitor.visitJoinAssociationPathExpression(this);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    // Non-DQL visitors skip the cast and are handled by the inherited generic accept.
    if (visitor instanceof DqlVisitor) accept((DqlVisitor)visitor);
    else super.accept(visitor);
  }

  @Override
  public @NotNull DqlIdentificationVariable getIdentificationVariable() {
    // Never returns null: if no direct DqlIdentificationVariable child exists, the lookup reports
    // an error instead of handing back null.
    return findNotNullChildByClass(DqlIdentificationVariable.class);
  }

  @Override
  public @Nullable DqlCollectionValuedAssociationField getCollectionValuedAssociationField() {
    // Returns the first direct child of this type, or null when there is none, so callers must
    // check before use.
    return findChildByClass(DqlCollectionValuedAssociationField.class);
  }
}
