/*
 * Describes a return type declaration as a class reference plus a flag saying whether the type is
 * nullable.
 */
package com.jetbrains.php.lang.psi.elements;

import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

public interface PhpReturnType extends PhpTypeDeclaration {
  Condition<PsiElement> INSTANCEOF = element -> element instanceof PhpReturnType;

  @NotNull ClassReference getClassReference();

  boolean isNullable();
}
