/*
 * Narrows a successful eval to a string: a non-string property or one without a loaded value is
 * reported through onEvalError("error"). Otherwise the decoded value goes to onEval unchanged, so
 * an empty string is still a success.
 */
package com.jetbrains.php.debug.xdebug.handlers;

import com.intellij.openapi.util.Pair;
import com.jetbrains.php.debug.xdebug.dbgp.model.DbgpProperty;

import org.jetbrains.annotations.NotNull;

public abstract class DbgpStringEvalResponseHadler extends DbgpEvalResponseHandler {
  public DbgpStringEvalResponseHadler(@NotNull final String encoding) {
    super(encoding);
  }

  @Override
  public final void onEvalSuccess(@NotNull final DbgpProperty property) {
    if (!property.isString()) {
      onEvalError("error");
      return;
    }

    final Pair<String, Integer> valueAndSize = property.getLoadedValue(getEncoding());
    final String value = valueAndSize.getFirst();
    if (value == null) {
      onEvalError("error");
      return;
    }

    onEval(value);
  }

  public abstract void onEval(@NotNull final String result);
}
