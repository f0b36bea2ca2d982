package com.jetbrains.php.debug.zend.messages;

import com.jetbrains.php.debug.zend.MessageId;
import com.jetbrains.php.debug.zend.ZendDebugUtil;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Map;

/**
 * The answer to a variable request for an outer stack frame, in the same form as GetVarResponse. The field follows the request id and the status.
 */
public class GetStackVarResponse extends ZendDebugResponse {
  private String myVariableContent;

  @Override
  public short getMessageId() {
    return MessageId.MSG_GET_STACK_VAR_R;
  }

  @Override
  public ZendDebugResponse deserialize(DataInputStream in) throws IOException {
    super.deserialize(in);
    myVariableContent = ZendDebugUtil.readString(in);
    return this;
  }

  public String getVariableContent() {
    return myVariableContent;
  }

  @Override
  protected void appendParameters(Map<String, String> parameters) {
    super.appendParameters(parameters);
    appendParameters(parameters, "variablecontent", myVariableContent);
  }
}
