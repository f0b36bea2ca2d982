package com.jetbrains.php.codeInsight;

import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlow;
import org.jetbrains.annotations.NotNull;

/**
 * The cached analysis of one scope holder (file, function, property hook): its control flow, built
 * on demand and dropped by clear when the code changes.
 */
public interface PhpScope {
  @NotNull PhpControlFlow getControlFlow();

  void clear();
}
