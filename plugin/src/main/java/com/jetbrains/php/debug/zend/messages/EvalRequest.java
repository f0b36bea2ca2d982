/*
 * Carries a single expression string to be sent for evaluation, with the request typed to an
 * EvalResponse reply.
 */
package com.jetbrains.php.debug.zend.messages;

import com.jetbrains.php.debug.zend.ZendDebugUtil;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class EvalRequest extends ZendDebugRequest<EvalResponse> {

  private final String myExpression;

  public EvalRequest(@NotNull String expression) {
    super();
    myExpression = expression;
  }

  @Override
  public short getMessageId() {
    return 31;
  }

  @Override
  public void serialize(DataOutputStream out) throws IOException {
    // The parent's fields are written first and the expression follows as the only payload, so
    // this order must be kept.
    super.serialize(out);
    ZendDebugUtil.writeString(out, myExpression);
  }

  @Override
  protected void appendParameters(Map<String, String> parameters) {
    super.appendParameters(parameters);
    // Exposes the expression under the key expr in the parameter map.
    appendParameters(parameters, "expr", myExpression);
  }
}
