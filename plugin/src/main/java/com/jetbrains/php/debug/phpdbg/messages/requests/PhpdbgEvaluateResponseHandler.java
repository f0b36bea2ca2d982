/*
 * Turns the generic success and error callbacks for evaluation replies into two abstract ones.
 * Both overrides are final, so subclasses only receive either a parsed property or a localized
 * cannot-evaluate message.
 */
package com.jetbrains.php.debug.phpdbg.messages.requests;

import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.debug.phpdbg.messages.PhpdbgProperty;

import org.jetbrains.annotations.NotNull;

public abstract class PhpdbgEvaluateResponseHandler extends PhpdbgResponseHandler<PhpdbgEvaluateResponse> {
  @Override
  public final void onSuccessResponse(@NotNull final PhpdbgEvaluateResponse message) {
    final PhpdbgProperty property = message.getProperty();

    // A reply with success severity can still be a failed evaluation: a null property or the fixed
    // marker in the stream output both go to onEvalError.
    if (property == null || "IDE_EVAL_ERR".equals(message.getOutputValue())) {
      onEvalError(PhpBundle.message("debug.error.cannot.evaluate.expression"));
    }
    else {
      onEvalSuccess(property);
    }
  }

  @Override
  public final void onErrorResponse(@NotNull final PhpdbgEvaluateResponse errorResponse) {
    onEvalError(PhpBundle.message("debug.error.cannot.evaluate.expression"));
  }

  public abstract void onEvalSuccess(@NotNull final PhpdbgProperty property);

  public abstract void onEvalError(@NotNull String errorMessage);
}
