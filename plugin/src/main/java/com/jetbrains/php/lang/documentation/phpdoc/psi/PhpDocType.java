package com.jetbrains.php.lang.documentation.phpdoc.psi;

import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;

/**
 * A type named in a PHPDoc tag, such as the int in @param int $a.
 */
public interface PhpDocType extends PhpDocPsiElement, PhpReference {
  PhpDocType[] EMPTY_ARRAY = new PhpDocType[0];

  Condition<PsiElement> INSTANCEOF = element -> element instanceof PhpDocType;
}
