/*
 * PSI element for an ordinary section name. It only adds visitor dispatch, sending PhpT visitors
 * to visitSectionName.
 */
package com.jetbrains.php.phpt.psi.impl;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.phpt.psi.PhpTSectionName;
import com.jetbrains.php.phpt.psi.PhpTVisitor;

import org.jetbrains.annotations.NotNull;

public class PhpTSectionNameImpl extends ASTWrapperPsiElement implements PhpTSectionName {
  public PhpTSectionNameImpl(@NotNull ASTNode node) {
    super(node);
  }

  public void accept(@NotNull PhpTVisitor visitor) {
    visitor.visitSectionName(this);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    // For a plain PsiElementVisitor, dispatch goes to the base element's visitElement path.
    if (visitor instanceof PhpTVisitor) accept((PhpTVisitor)visitor);
    else super.accept(visitor);
  }
}
