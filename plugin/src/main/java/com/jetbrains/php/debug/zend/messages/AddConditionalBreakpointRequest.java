package com.jetbrains.php.debug.zend.messages;

import com.jetbrains.php.debug.zend.ZendDebugUtil;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Breakpoint of type 2: the script stops where the condition holds. The condition follows the
 * fields of the base request.
 */
public class AddConditionalBreakpointRequest extends AddBreakpointRequest {
  private final String myCondition;

  public AddConditionalBreakpointRequest(short lifetime, @NotNull String condition) {
    super((short)2, lifetime);
    myCondition = condition;
  }

  @Override
  public void serialize(DataOutputStream out) throws IOException {
    super.serialize(out);
    ZendDebugUtil.writeString(out, myCondition);
  }

  @Override
  protected void appendParameters(Map<String, String> parameters) {
    super.appendParameters(parameters);
    appendParameters(parameters, "condition", myCondition);
  }
}
