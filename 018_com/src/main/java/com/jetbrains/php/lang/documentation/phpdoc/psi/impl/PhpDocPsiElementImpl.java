/*
 * Shared base for PhpDoc PSI elements, whose getNameCS hands back getName as a CharSequence and
 * asserts it is non-null, so subclasses must not return a null name.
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
    assert name != null : this;
    return name;
  }
}
