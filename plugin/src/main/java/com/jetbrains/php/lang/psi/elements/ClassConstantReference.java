package com.jetbrains.php.lang.psi.elements;

import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;

/**
 * A reference to a class constant: A::NAME (and A::class).
 */
public interface ClassConstantReference extends MemberReference {
  Condition<PsiElement> INSTANCEOF = element -> element instanceof ClassConstantReference;
}
