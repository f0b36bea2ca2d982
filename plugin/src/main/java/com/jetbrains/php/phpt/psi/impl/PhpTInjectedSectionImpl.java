/*
 * PSI element for a section whose body holds injected-language content. It exposes the section's
 * name and body as typed children and gives PhpT visitors a visitInjectedSection callback.
 */
package com.jetbrains.php.phpt.psi.impl;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.phpt.psi.PhpTInjectedBody;
import com.jetbrains.php.phpt.psi.PhpTInjectedSection;
import com.jetbrains.php.phpt.psi.PhpTInjectedSectionName;
import com.jetbrains.php.phpt.psi.PhpTVisitor;

import org.jetbrains.annotations.NotNull;

public class PhpTInjectedSectionImpl extends ASTWrapperPsiElement implements PhpTInjectedSection {
  public PhpTInjectedSectionImpl(@NotNull ASTNode node) {
    super(node);
  }

  public void accept(@NotNull PhpTVisitor visitor) {
    visitor.visitInjectedSection(this);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof PhpTVisitor) accept((PhpTVisitor)visitor);
    else super.accept(visitor);
  }

  @Override
  @NotNull
  public PhpTInjectedBody getInjectedBody() {
    // The lookup throws if the node has no body child, so the parser must always produce one.
    return findNotNullChildByClass(PhpTInjectedBody.class);
  }

  @Override
  @NotNull
  public PhpTInjectedSectionName getInjectedSectionName() {
    // The name child is required in the same way; an absent name makes this lookup fail rather
    // than return null.
    return findNotNullChildByClass(PhpTInjectedSectionName.class);
  }
}
