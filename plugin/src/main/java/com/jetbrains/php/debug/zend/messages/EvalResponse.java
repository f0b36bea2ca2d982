package com.jetbrains.php.debug.zend.messages;

import com.jetbrains.php.debug.zend.MessageId;
import com.jetbrains.php.debug.zend.ZendDebugUtil;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Map;

/**
 * The answer to an eval request: the printed value of the expression. The field follows the request id and the status.
 */
public class EvalResponse extends ZendDebugResponse {
  private String myResult;

  @Override
  public short getMessageId() {
    return MessageId.MSG_EVAL_R;
  }

  @Override
  public ZendDebugResponse deserialize(DataInputStream in) throws IOException {
    super.deserialize(in);
    myResult = ZendDebugUtil.readString(in);
    return this;
  }

  public String getResult() {
    return myResult;
  }

  @Override
  protected void appendParameters(Map<String, String> parameters) {
    super.appendParameters(parameters);
    appendParameters(parameters, "result", myResult);
  }
}
