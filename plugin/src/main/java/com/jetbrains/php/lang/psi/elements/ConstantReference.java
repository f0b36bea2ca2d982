package com.jetbrains.php.lang.psi.elements;

import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;

/**
 * A reference to a global constant, such as true, null or PHP_EOL.
 */
public interface ConstantReference extends PhpReference, PhpExpression {
  Condition<PsiElement> INSTANCEOF = element -> element instanceof ConstantReference;
}
