/*
 * PSI element for an ini-kind injected section name. PhpT visitors are sent to visitIniSectionName
 * instead of the generic injected-section-name callback.
 */
package com.jetbrains.php.phpt.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.phpt.psi.PhpTIniSectionName;
import com.jetbrains.php.phpt.psi.PhpTVisitor;

import org.jetbrains.annotations.NotNull;

public class PhpTIniSectionNameImpl extends PhpTInjectedSectionNameImpl implements PhpTIniSectionName {
  public PhpTIniSectionNameImpl(@NotNull ASTNode node) {
    super(node);
  }

  @Override
  public void accept(@NotNull PhpTVisitor visitor) {
    visitor.visitIniSectionName(this);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    // This type check lets a plain PsiElementVisitor still reach the standard element dispatch.
    if (visitor instanceof PhpTVisitor) accept((PhpTVisitor)visitor);
    else super.accept(visitor);
  }
}
