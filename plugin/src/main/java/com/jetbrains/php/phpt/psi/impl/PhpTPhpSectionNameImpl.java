/*
 * PSI element for a php-kind injected section name. PhpT visitors are sent to visitPhpSectionName
 * rather than the generic injected-section-name callback.
 */
package com.jetbrains.php.phpt.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.phpt.psi.PhpTPhpSectionName;
import com.jetbrains.php.phpt.psi.PhpTVisitor;

import org.jetbrains.annotations.NotNull;

public class PhpTPhpSectionNameImpl extends PhpTInjectedSectionNameImpl implements PhpTPhpSectionName {
  public PhpTPhpSectionNameImpl(@NotNull ASTNode node) {
    super(node);
  }

  @Override
  public void accept(@NotNull PhpTVisitor visitor) {
    visitor.visitPhpSectionName(this);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    // Visitors that are not PhpT visitors get the base class's generic handling.
    if (visitor instanceof PhpTVisitor) accept((PhpTVisitor)visitor);
    else super.accept(visitor);
  }
}
