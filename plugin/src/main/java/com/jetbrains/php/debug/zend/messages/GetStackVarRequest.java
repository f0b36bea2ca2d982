package com.jetbrains.php.debug.zend.messages;

import com.jetbrains.php.debug.zend.MessageId;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Asks for the value of a variable in an outer stack frame (message 35). After the request id: the
 * frame's depth in the stack, then the path written as in GetVarRequest, one level deep.
 */
public class GetStackVarRequest extends ZendDebugRequest<GetStackVarResponse> {
  private final int myStackDepth;
  private final String[] myPath;

  public GetStackVarRequest(int stackDepth, @NotNull String[] path) {
    myStackDepth = stackDepth;
    myPath = path;
  }

  @Override
  public short getMessageId() {
    return MessageId.MSG_GET_STACK_VAR;
  }

  @Override
  public void serialize(DataOutputStream out) throws IOException {
    super.serialize(out);
    out.writeInt(myStackDepth);
    GetVarRequest.writePath(out, 1, myPath);
  }

  @Override
  protected void appendParameters(Map<String, String> parameters) {
    super.appendParameters(parameters);
    appendParameters(parameters, "stack_depth", myStackDepth);
    appendParameters(parameters, "path", Arrays.toString(myPath));
  }
}
