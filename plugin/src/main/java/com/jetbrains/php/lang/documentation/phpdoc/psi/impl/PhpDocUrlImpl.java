/*
 * Gives a PhpDoc URL element its references by handing it to the platform's arbitrary-place URL
 * reference provider, so URLs written inside doc comments get references.
 */
package com.jetbrains.php.lang.documentation.phpdoc.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiReference;
import com.intellij.psi.impl.source.resolve.reference.ArbitraryPlaceUrlReferenceProvider;
import com.intellij.util.ProcessingContext;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocUrl;

import org.jetbrains.annotations.NotNull;

public class PhpDocUrlImpl extends PhpDocPsiElementImpl implements PhpDocUrl {
  /**
   * One provider and one context instance are shared by every element of this class.
   */
  private static final ArbitraryPlaceUrlReferenceProvider PROVIDER = new ArbitraryPlaceUrlReferenceProvider();
  private static final ProcessingContext CONTEXT = new ProcessingContext();

  public PhpDocUrlImpl(ASTNode node) {
    super(node);
  }

  @Override
  @NotNull
  public PsiReference[] getReferences() {
    // References are rebuilt by the provider on each call, not cached here.
    return PROVIDER.getReferencesByElement(this, CONTEXT);
  }
}
