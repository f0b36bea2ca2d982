/*
 * Declares what a PHP function element in the PSI tree exposes: its parameters, whether it is a
 * closure, its local type and a return type that may be absent.
 */
package com.jetbrains.php.lang.psi.elements;

import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Function extends PhpNamedElement, PhpScopeHolder, PhpCallbackElement {
  /**
   * A predicate that is true for any element that implements this interface.
   */
  Condition<PsiElement> INSTANCEOF = element -> element instanceof Function;

  @NotNull Parameter[] getParameters();

  boolean hasRefParams();

  boolean isClosure();

  @NotNull PhpType getLocalType(boolean global);

  @Nullable PhpReturnType getReturnType();
}
