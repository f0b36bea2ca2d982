/*
 * Adds a reusable condition that accepts only PhpDocReturnTag elements, for filtering element
 * collections.
 */
package com.jetbrains.php.lang.documentation.phpdoc.psi.tags;

import com.intellij.psi.PsiElement;
import com.intellij.openapi.util.Condition;
public interface PhpDocReturnTag extends PhpDocTag {

  Condition<PsiElement> INSTANCEOF = element -> element instanceof PhpDocReturnTag;
}
