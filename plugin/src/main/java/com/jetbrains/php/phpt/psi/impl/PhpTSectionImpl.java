/*
 * PSI element for an ordinary section. It exposes the section's name and its optional body as
 * typed children and dispatches PhpT visitors to visitSection.
 */
package com.jetbrains.php.phpt.psi.impl;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.phpt.psi.PhpTSection;
import com.jetbrains.php.phpt.psi.PhpTSectionBody;
import com.jetbrains.php.phpt.psi.PhpTSectionName;
import com.jetbrains.php.phpt.psi.PhpTVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpTSectionImpl extends ASTWrapperPsiElement implements PhpTSection {
  public PhpTSectionImpl(@NotNull ASTNode node) {
    super(node);
  }

  public void accept(@NotNull PhpTVisitor visitor) {
    visitor.visitSection(this);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof PhpTVisitor) accept((PhpTVisitor)visitor);
    else super.accept(visitor);
  }

  @Override
  @Nullable
  public PhpTSectionBody getSectionBody() {
    // Returns null when the node has no body child, so callers must handle a section without a
    // body.
    return findChildByClass(PhpTSectionBody.class);
  }

  @Override
  @NotNull
  public PhpTSectionName getSectionName() {
    // Unlike the body, the name is mandatory: the lookup fails instead of returning null if the
    // child is missing.
    return findNotNullChildByClass(PhpTSectionName.class);
  }
}
