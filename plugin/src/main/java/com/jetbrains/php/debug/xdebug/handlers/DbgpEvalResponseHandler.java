/*
 * Turns the two kinds of DBGp eval reply into onEvalSuccess or onEvalError. A success reply with a
 * property succeeds unless that property is a string equal to the marker "IDE_EVAL_ERR". A missing
 * property or an error reply becomes an error with a localized message, and the encoding is kept
 * so subclasses decode values the same way.
 */
package com.jetbrains.php.debug.xdebug.handlers;

import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.debug.xdebug.dbgp.messages.ErrorResponse;
import com.jetbrains.php.debug.xdebug.dbgp.messages.EvalResponse;
import com.jetbrains.php.debug.xdebug.dbgp.model.DbgpProperty;

import org.jetbrains.annotations.NotNull;

public abstract class DbgpEvalResponseHandler extends DbgpResponseHandler<EvalResponse> {
  private final String myEncoding;

  protected DbgpEvalResponseHandler(@NotNull final String encoding) {
    myEncoding = encoding;
  }

  protected String getEncoding() {
    return myEncoding;
  }

  @Override
  public final void onSuccessResponse(@NotNull final EvalResponse message) {
    final DbgpProperty property = message.getProperty();

    // Non-string properties skip the marker check and go straight to onEvalSuccess.
    if (property != null) {
      if (property.isString()) {
        // a string result equal to the error marker means the evaluation failed
        final Pair<String, Integer> valueAndSize = property.getLoadedValue(myEncoding);
        final String value = valueAndSize.getFirst();

        if ("IDE_EVAL_ERR".equals(value)) {
          onEvalError(PhpBundle.message("debug.error.cannot.evaluate.expression"));
          return;
        }
      }

      onEvalSuccess(property);
    }
    else {
      onEvalError(PhpBundle.message("debug.error.cannot.evaluate.expression"));
    }
  }

  @Override
  public final void onErrorResponse(@NotNull final ErrorResponse errorResponse) {
    final String defaultMessage = PhpBundle.message("debug.error.cannot.evaluate.expression");
    // The debugger's own error text is preferred; the generic localized message is used only when
    // it is null.
    final String message = StringUtil.notNullize(errorResponse.getErrorMessage(), defaultMessage);
    onEvalError(message);
  }

  public abstract void onEvalSuccess(@NotNull final DbgpProperty property);

  public abstract void onEvalError(@NotNull final String error);
}
