/*
 * PSI element for the body of an ordinary section. It only adds visitor dispatch, sending PhpT
 * visitors to visitSectionBody.
 */
package com.jetbrains.php.phpt.psi.impl;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.phpt.psi.PhpTSectionBody;
import com.jetbrains.php.phpt.psi.PhpTVisitor;

import org.jetbrains.annotations.NotNull;

public class PhpTSectionBodyImpl extends ASTWrapperPsiElement implements PhpTSectionBody {
  public PhpTSectionBodyImpl(@NotNull ASTNode node) {
    super(node);
  }

  public void accept(@NotNull PhpTVisitor visitor) {
    visitor.visitSectionBody(this);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    // Other visitors fall back to ASTWrapperPsiElement's accept, which calls visitElement.
    if (visitor instanceof PhpTVisitor) accept((PhpTVisitor)visitor);
    else super.accept(visitor);
  }
}
