/*
 * Wraps one AST node as a DQL PSI element and hands DQL visitors to visitInputParameter, leaving
 * other visitors to the platform's generic dispatch.
 */
package com.jetbrains.php.dql.psi.impl;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.dql.psi.DqlInputParameter;
import com.jetbrains.php.dql.psi.DqlVisitor;

import org.jetbrains.annotations.NotNull;

public class DqlInputParameterImpl extends ASTWrapperPsiElement implements DqlInputParameter {
  public DqlInputParameterImpl(@NotNull ASTNode node) {
    super(node);
  }

  public void accept(@NotNull DqlVisitor visitor) {
    visitor.visitInputParameter(this);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    // The type test is what keeps a plain PsiElementVisitor from being cast to DqlVisitor; such
    // visitors take the inherited accept path instead.
    if (visitor instanceof DqlVisitor) accept((DqlVisitor)visitor);
    else super.accept(visitor);
  }
}
