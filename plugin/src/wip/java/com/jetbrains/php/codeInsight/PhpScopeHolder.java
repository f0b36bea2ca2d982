package com.jetbrains.php.codeInsight;

import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlow;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * An element that owns its control flow and its predefined variable names.
 */
public interface PhpScopeHolder extends PhpPsiElement {
  @NotNull
  PhpControlFlow getControlFlow();

  @NotNull Set<CharSequence> getPredefinedVariables();
}
