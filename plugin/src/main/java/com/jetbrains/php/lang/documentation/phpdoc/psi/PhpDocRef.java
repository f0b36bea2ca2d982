package com.jetbrains.php.lang.documentation.phpdoc.psi;

import com.intellij.psi.PsiReference;

/**
 * A reference written in a PHPDoc tag, such as in @see or {@link}.
 */
public interface PhpDocRef extends PhpDocPsiElement, PsiReference {
}
