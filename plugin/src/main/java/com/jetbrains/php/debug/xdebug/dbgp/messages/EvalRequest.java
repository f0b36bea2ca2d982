/*
 * Builds an eval command whose expression is sent as the command data; the one-argument
 * constructor uses UTF-8 encoding.
 */
package com.jetbrains.php.debug.xdebug.dbgp.messages;

import org.jetbrains.annotations.NotNull;

public class EvalRequest extends DbgpRequest<EvalResponse> {

  public EvalRequest(@NotNull final String expression, @NotNull final String encoding) {
    super("eval");
    setData(expression, encoding);
  }

  public EvalRequest(@NotNull final String expression) {
    this(expression, "UTF-8");
  }

}
