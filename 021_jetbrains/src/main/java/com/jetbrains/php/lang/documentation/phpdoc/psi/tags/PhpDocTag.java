/*
 * Declares a PHPDoc tag element that also carries a type and exposes its value as text.
 */
package com.jetbrains.php.lang.documentation.phpdoc.psi.tags;

import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;

public interface PhpDocTag extends PhpDocPsiElement, PhpTypedElement {
  String getTagValue();
}
