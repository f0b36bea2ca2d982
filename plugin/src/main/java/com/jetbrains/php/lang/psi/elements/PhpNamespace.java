/*
 * Declares a namespace node that is both a named element and a scope holder, with its body, its
 * parent namespace name and whether its body is braced.
 */
package com.jetbrains.php.lang.psi.elements;

import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A namespace declaration, braced or not.
 */
public interface PhpNamespace extends PhpNamedElement, PhpScopeHolder {
  /**
   * A shared zero-length array for empty results.
   */
  PhpNamespace[] EMPTY_ARRAY = new PhpNamespace[0];

  /**
   * The body statements; null when there are none.
   */
  @Nullable GroupStatement getStatements();

  @NotNull String getParentNamespaceName();

  boolean isBraced();

  /**
   * Matches any PsiElement that implements PhpNamespace.
   */
  Condition<PsiElement> INSTANCEOF = element -> element instanceof PhpNamespace;
}
