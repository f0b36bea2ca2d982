/*
 * PSI element for the body of an injected section. It inherits the injection-host behaviour from
 * the shared base and gives PhpT visitors a visitInjectedBody callback.
 */
package com.jetbrains.php.phpt.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.phpt.psi.PhpTInjectedBody;
import com.jetbrains.php.phpt.psi.PhpTVisitor;

import org.jetbrains.annotations.NotNull;

public class PhpTInjectedBodyImpl extends PhpTInjectedLanguageBodyBaseImpl implements PhpTInjectedBody {
  public PhpTInjectedBodyImpl(ASTNode node) {
    super(node);
  }

  public void accept(@NotNull PhpTVisitor visitor) {
    visitor.visitInjectedBody(this);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    // Visitors that are not PhpT visitors are handed to the base element's default accept.
    if (visitor instanceof PhpTVisitor) accept((PhpTVisitor) visitor);
    else super.accept(visitor);
  }
}
