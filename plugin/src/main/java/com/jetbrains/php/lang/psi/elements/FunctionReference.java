/*
 * Reference expression with a parameter list that is also poly-variant, so resolving it may yield
 * several targets rather than one.
 */
package com.jetbrains.php.lang.psi.elements;

import com.intellij.psi.PsiElement;
import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiPolyVariantReference;

public interface FunctionReference extends PsiPolyVariantReference, PhpReference, PhpExpression,
        ParameterListOwner {

    Condition<PsiElement> INSTANCEOF = element -> element instanceof FunctionReference;
}
