package com.jetbrains.php.lang.documentation.phpdoc.psi;

import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;

/**
 * A variable named in a PHPDoc tag, such as the $a in @param int $a.
 */
public interface PhpDocVariable extends PhpDocPsiElement, PhpNamedElement {
  Condition<PsiElement> INSTANCEOF = element -> element instanceof PhpDocVariable;
}
