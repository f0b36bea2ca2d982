/*
 * PSI element for a collection-valued association field in a DQL query. Besides the usual dispatch
 * of DqlVisitor to visitCollectionValuedAssociationField, it offers typed access to its field
 * identification variable child.
 */
package com.jetbrains.php.dql.psi.impl;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.dql.psi.DqlCollectionValuedAssociationField;
import com.jetbrains.php.dql.psi.DqlFieldIdentificationVariable;
import com.jetbrains.php.dql.psi.DqlVisitor;

import org.jetbrains.annotations.NotNull;

public class DqlCollectionValuedAssociationFieldImpl extends ASTWrapperPsiElement implements DqlCollectionValuedAssociationField {
  public DqlCollectionValuedAssociationFieldImpl(@NotNull ASTNode node) {
    super(node);
  }

  public void accept(@NotNull DqlVisitor visitor) {
    visitor.visitCollectionValuedAssociationField(this);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof DqlVisitor) accept((DqlVisitor)visitor);
    else super.accept(visitor);
  }

  @Override
  public @NotNull DqlFieldIdentificationVariable getFieldIdentificationVariable() {
    // The lookup runs on each call; no reference to the child is kept in this object.
    return findNotNullChildByClass(DqlFieldIdentificationVariable.class);
  }
}
