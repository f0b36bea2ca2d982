/*
 * PSI element for an external-kind injected section name. It reuses the injected-section-name base
 * and sends PhpT visitors to visitExternalSectionName, so they can tell this kind apart from the
 * other section names.
 */
package com.jetbrains.php.phpt.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.phpt.psi.PhpTExternalSectionName;
import com.jetbrains.php.phpt.psi.PhpTVisitor;

import org.jetbrains.annotations.NotNull;

public class PhpTExternalSectionNameImpl extends PhpTInjectedSectionNameImpl implements PhpTExternalSectionName {
  public PhpTExternalSectionNameImpl(@NotNull ASTNode node) {
    super(node);
  }

  @Override
  public void accept(@NotNull PhpTVisitor visitor) {
    visitor.visitExternalSectionName(this);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    // Visitors that are not PhpT visitors fall through the base class to the generic visitElement
    // dispatch.
    if (visitor instanceof PhpTVisitor) accept((PhpTVisitor)visitor);
    else super.accept(visitor);
  }
}
