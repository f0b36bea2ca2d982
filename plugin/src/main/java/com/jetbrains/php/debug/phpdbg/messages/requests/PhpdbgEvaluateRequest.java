/*
 * Builds the phpdbg "ev" command that evaluates a PHP expression, with the reply parsed into a
 * property tree.
 */
package com.jetbrains.php.debug.phpdbg.messages.requests;

import java.io.IOException;
import java.io.Writer;

import org.jetbrains.annotations.NotNull;

public class PhpdbgEvaluateRequest extends PhpdbgRequest<PhpdbgEvaluateResponse> {
  private String myExpression;

  public PhpdbgEvaluateRequest(@NotNull final String expression) {
    super("ev");
    myExpression = expression;
  }

  @Override
  public void serializeArguments(Writer out) throws IOException {
    // Unlike the other requests here, the request-id flag comes first and the expression text is
    // written last, e.g. " -r 7 $a + 1".
    super.serializeArguments(out);
    out.write(" " + myExpression);
  }

  @Override
  public String toString() {
    return super.toString() + " " + myExpression;
  }
}
