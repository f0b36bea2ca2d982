/*
 * Typed PHP element that expression types extend; INSTANCEOF matches any subtype, such as
 * Variable.
 */
package com.jetbrains.php.lang.psi.elements;

import com.intellij.psi.PsiElement;
import com.intellij.openapi.util.Condition;
public interface PhpExpression extends PhpPsiElement, PhpTypedElement {

    Condition<PsiElement> INSTANCEOF = element -> element instanceof PhpExpression;
}
