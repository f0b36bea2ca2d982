package com.jetbrains.php.debug.common;

import com.jetbrains.php.debug.TypeInfo;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Receives the outcome of evaluating an expression in a debug session: the value's text, its type
 * and the value itself, or the engine's error message.
 */
public interface PhpEvaluationResultProcessor {
  void success(@NotNull String value, @NotNull TypeInfo typeInfo, @NotNull PhpNavigatableValue navigatableValue);

  /**
   * @param errorMessage the engine's message; null when only a generic error can be reported
   */
  void error(@Nullable String errorMessage);
}
