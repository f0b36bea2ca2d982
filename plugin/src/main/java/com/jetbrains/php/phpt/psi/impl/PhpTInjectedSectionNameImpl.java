/*
 * Abstract base for injected section names. The concrete name kinds extend it and override the
 * PhpT accept with their own visit callbacks.
 */
package com.jetbrains.php.phpt.psi.impl;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.phpt.psi.PhpTInjectedSectionName;
import com.jetbrains.php.phpt.psi.PhpTVisitor;

import org.jetbrains.annotations.NotNull;

public abstract class PhpTInjectedSectionNameImpl extends ASTWrapperPsiElement implements PhpTInjectedSectionName {
  public PhpTInjectedSectionNameImpl(@NotNull ASTNode node) {
    super(node);
  }

  /**
   * This generic callback is used when a subclass does not override it; the ini, php and external
   * name classes all do.
   */
  public void accept(@NotNull PhpTVisitor visitor) {
    visitor.visitInjectedSectionName(this);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    // The instanceof check sends non-PhpT visitors to the default element dispatch.
    if (visitor instanceof PhpTVisitor) accept((PhpTVisitor)visitor);
    else super.accept(visitor);
  }
}
