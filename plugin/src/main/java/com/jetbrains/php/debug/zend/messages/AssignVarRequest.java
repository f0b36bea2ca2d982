package com.jetbrains.php.debug.zend.messages;

import com.jetbrains.php.debug.zend.MessageId;
import com.jetbrains.php.debug.zend.ZendDebugUtil;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Sets a variable of the top frame to the value of an expression (message 33). After the request
 * id: the new value's expression, then the path written as in GetVarRequest, one level deep.
 */
public class AssignVarRequest extends ZendDebugRequest<AssignVarResponse> {
  private final String[] myPath;
  private final String myValue;

  public AssignVarRequest(@NotNull String[] path, @NotNull String value) {
    myPath = path;
    myValue = value;
  }

  @Override
  public short getMessageId() {
    return MessageId.MSG_ASSIGN_VAR;
  }

  @Override
  public void serialize(DataOutputStream out) throws IOException {
    super.serialize(out);
    ZendDebugUtil.writeString(out, myValue);
    GetVarRequest.writePath(out, 1, myPath);
  }

  @Override
  protected void appendParameters(Map<String, String> parameters) {
    super.appendParameters(parameters);
    appendParameters(parameters, "path", Arrays.toString(myPath));
    appendParameters(parameters, "value", myValue);
  }
}
