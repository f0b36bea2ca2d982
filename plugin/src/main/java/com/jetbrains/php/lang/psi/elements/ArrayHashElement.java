package com.jetbrains.php.lang.psi.elements;

import org.jetbrains.annotations.Nullable;

/**
 * A key => value element of an array literal.
 */
public interface ArrayHashElement extends PhpPsiElement {
  @Nullable PhpPsiElement getKey();

  @Nullable PhpPsiElement getValue();
}
