/*
 * Narrows a successful eval to a boolean: a non-boolean property or one without a loaded value is
 * reported through onEvalError("error"). Otherwise only the value "1" yields true, so "0" or any
 * other text yields false.
 */
package com.jetbrains.php.debug.xdebug.handlers;

import com.jetbrains.php.debug.xdebug.dbgp.model.DbgpProperty;

import org.jetbrains.annotations.NotNull;

public abstract class DbgpBooleanEvalResponseHandler extends DbgpEvalResponseHandler {
  public DbgpBooleanEvalResponseHandler(@NotNull final String encoding) {
    super(encoding);
  }

  @Override
  public final void onEvalSuccess(@NotNull final DbgpProperty property) {
    if (!property.isBoolean()) {
      onEvalError("error");
      return;
    }

    final String value = property.getLoadedValue(getEncoding()).getFirst();
    if (value == null) {
      onEvalError("error");
      return;
    }

    onEval("1".equalsIgnoreCase(value));
  }

  public abstract void onEval(final boolean result);
}
