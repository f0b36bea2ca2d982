/*
 * Abstract base for AST-backed PHPDoc PSI elements; it supplies getNameCS by reusing getName.
 */
package com.jetbrains.php.lang.documentation.phpdoc.psi.impl;

import com.intellij.lang.ASTNode;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocPsiElement;
import com.jetbrains.php.lang.psi.elements.impl.PhpASTElementImpl;

import org.jetbrains.annotations.NotNull;

public abstract class PhpDocPsiElementImpl extends PhpASTElementImpl implements PhpDocPsiElement {
  public PhpDocPsiElementImpl(final ASTNode node) {
    super(node);
  }

  @NotNull
  public CharSequence getNameCS() {
    // The String from getName is returned directly as the CharSequence.
    final String s = getName();
    return s;
  }
}
