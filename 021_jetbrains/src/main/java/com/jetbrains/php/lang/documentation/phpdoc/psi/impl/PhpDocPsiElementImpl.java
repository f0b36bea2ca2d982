/*
 * Shared base for PhpDoc PSI elements on top of the PHP PSI implementation, adding getNameCS,
 * which hands back getName as a CharSequence.
 */
package com.jetbrains.php.lang.documentation.phpdoc.psi.impl;

import com.intellij.lang.ASTNode;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocPsiElement;
import com.jetbrains.php.lang.psi.elements.impl.PhpPsiElementImpl;

import org.jetbrains.annotations.NotNull;

public abstract class PhpDocPsiElementImpl extends PhpPsiElementImpl implements PhpDocPsiElement {
  public PhpDocPsiElementImpl(ASTNode node) {
    super(node);
  }

  @NotNull
  public CharSequence getNameCS() {
    String name = getName();
    return name;
  }
}
