package com.jetbrains.php.lang.documentation.phpdoc.psi;

import com.intellij.psi.PsiElement;

/**
 * A leaf token of a PHPDoc comment.
 */
public interface PhpDocToken extends PsiElement {
}
