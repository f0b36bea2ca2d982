package com.jetbrains.php.debug.common.debugConsole;

import com.jetbrains.php.debug.TypeInfo;
import com.jetbrains.php.debug.common.PhpEvaluationResultProcessor;
import com.jetbrains.php.debug.common.PhpEvaluator;
import com.jetbrains.php.debug.common.PhpNavigatableValue;

import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * After a console evaluation failed, asks the script for the message of its last error and hands it on; null when
 * there is none or it can't be read.
 */
public final class PhpEvaluationErrorHandler {
  private static final String LAST_ERROR_MESSAGE = "error_get_last()['message'] ?? null";

  private PhpEvaluationErrorHandler() {
  }

  public static void handle(@NotNull PhpEvaluator evaluator, @NotNull Consumer<? super String> errorTextConsumer) {
    evaluator.evaluate(LAST_ERROR_MESSAGE, new PhpEvaluationResultProcessor() {
      @Override
      public void success(@NotNull String value, @NotNull TypeInfo typeInfo, @NotNull PhpNavigatableValue navigatableValue) {
        errorTextConsumer.accept(typeInfo.isNull() ? null : value);
      }

      @Override
      public void error(@Nullable String errorMessage) {
        errorTextConsumer.accept(null);
      }
    });
  }
}
