/*
 * Reduces an eval result to a boolean: true only for the text "1" (case ignored), false for any
 * other result.
 */
package com.jetbrains.php.debug.zend.handlers;

import org.jetbrains.annotations.NotNull;

public abstract class ZendDebuggerBooleanEvalResponseHandler extends EvalResponseHandler {
  public final void onEvalSuccess(final @NotNull String value) {
    onEval("1".equalsIgnoreCase(value));
  }

  public abstract void onEval(final boolean isPassed);
}
