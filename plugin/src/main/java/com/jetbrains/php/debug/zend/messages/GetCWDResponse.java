package com.jetbrains.php.debug.zend.messages;

import com.jetbrains.php.debug.zend.MessageId;
import com.jetbrains.php.debug.zend.ZendDebugUtil;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Map;

/**
 * The answer to a current-directory request: the script's working directory. The field follows the request id and the status.
 */
public class GetCWDResponse extends ZendDebugResponse {
  private String myCwd;

  @Override
  public short getMessageId() {
    return MessageId.MSG_GET_CWD_R;
  }

  @Override
  public ZendDebugResponse deserialize(DataInputStream in) throws IOException {
    super.deserialize(in);
    myCwd = ZendDebugUtil.readString(in);
    return this;
  }

  public String getCwd() {
    return myCwd;
  }

  @Override
  protected void appendParameters(Map<String, String> parameters) {
    super.appendParameters(parameters);
    appendParameters(parameters, "cwd", myCwd);
  }
}
