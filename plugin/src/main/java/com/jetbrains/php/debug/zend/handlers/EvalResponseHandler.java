/*
 * Turns an eval response into one of two callbacks: onEvalSuccess with the result text, or
 * onEvalError when the debugger answers with an error or returns the error marker as its result.
 */
package com.jetbrains.php.debug.zend.handlers;

import com.jetbrains.php.debug.zend.messages.EvalResponse;

import org.jetbrains.annotations.NotNull;

public abstract class EvalResponseHandler extends ZendDebuggerResponseHandler<EvalResponse> {
  private static final String EVAL_ERROR = "[Error]";

  public final void onSuccessResponse(final @NotNull EvalResponse message) {
    final String result = message.getResult();
    if (EVAL_ERROR.equals(result)) {
      onEvalError();
    }
    else {
      onEvalSuccess(result);
    }
  }

  public abstract void onEvalSuccess(final @NotNull String result);

  public final void onErrorResponse(final @NotNull EvalResponse message) {
    onEvalError();
  }

  /**
   * Does nothing unless a subclass overrides it.
   */
  public void onEvalError() {
  }

}
