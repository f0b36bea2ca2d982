package com.jetbrains.php.lang.documentation.phpdoc.psi;

import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import org.jetbrains.annotations.NotNull;

/**
 * An element inside a PHPDoc comment.
 */
public interface PhpDocPsiElement extends PhpPsiElement {
  @NotNull CharSequence getNameCS();
}
