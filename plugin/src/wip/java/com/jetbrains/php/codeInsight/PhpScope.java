package com.jetbrains.php.codeInsight;

import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlow;

import org.jetbrains.annotations.NotNull;

/**
 * What a scope holder keeps about its body: the control flow, built when first asked for and
 * dropped again by clear when the body changes.
 */
public interface PhpScope {
  @NotNull
  PhpControlFlow getControlFlow();

  void clear();
}
