package com.jetbrains.php.lang.documentation.phpdoc.psi;

import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;

/**
 * The parameter list of a method declared by a @method tag.
 */
public interface PhpDocMethodsList extends PhpDocPsiElement {
  Condition<PsiElement> INSTANCEOF = element -> element instanceof PhpDocMethodsList;
}
