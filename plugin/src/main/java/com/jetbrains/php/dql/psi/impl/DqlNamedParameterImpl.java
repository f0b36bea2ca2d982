/*
 * Wraps one AST node as a DQL PSI element and passes DQL visitors to visitNamedParameter, leaving
 * all other behaviour to ASTWrapperPsiElement.
 */
package com.jetbrains.php.dql.psi.impl;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.dql.psi.DqlNamedParameter;
import com.jetbrains.php.dql.psi.DqlVisitor;

import org.jetbrains.annotations.NotNull;

public class DqlNamedParameterImpl extends ASTWrapperPsiElement implements DqlNamedParameter {
  public DqlNamedParameterImpl(@NotNull ASTNode node) {
    super(node);
  }

  public void accept(@NotNull DqlVisitor visitor) {
    visitor.visitNamedParameter(this);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    // The type check decides the path: a DqlVisitor gets the typed overload, any other visitor the
    // generic inherited accept.
    if (visitor instanceof DqlVisitor) accept((DqlVisitor)visitor);
    else super.accept(visitor);
  }
}
