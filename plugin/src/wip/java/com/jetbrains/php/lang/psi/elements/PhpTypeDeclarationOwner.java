package com.jetbrains.php.lang.psi.elements;

import org.jetbrains.annotations.Nullable;

/**
 * An element with a type written in code (not in a doc comment).
 */
public interface PhpTypeDeclarationOwner extends PhpPsiElement {
  @Nullable PhpTypeDeclaration getTypeDeclaration();
}
