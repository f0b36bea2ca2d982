package com.jetbrains.php.codeInsight;

import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlow;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * An element that owns its control flow and its predefined variable names.
 */
public interface PhpScopeHolder extends PhpPsiElement {
  /** True for a scope holder; callers use it to stop a walk up the tree at the enclosing scope. */
  Condition<PsiElement> INSTANCE_OF = element -> element instanceof PhpScopeHolder;

  @NotNull
  PhpControlFlow getControlFlow();

  /** The holder's scope; holders that keep one return it, others get a fresh one. */
  @NotNull
  default PhpScope getScope() {
    return new PhpScopeImpl(this);
  }

  @NotNull Set<CharSequence> getPredefinedVariables();
}
