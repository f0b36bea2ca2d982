package com.jetbrains.php.debug.zend.messages;

import com.jetbrains.php.debug.zend.MessageId;
import com.jetbrains.php.debug.zend.ZendDebugUtil;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * The IDE's reply to a file content request: the request's first parameter echoed back, a status
 * (0 here), then the file's bytes as a length-prefixed string. ZendDebugUtil.parsePacketToDebugger
 * reads the same layout back.
 */
public class SendFileContentNotification extends ZendDebugOutputMessage {
  private final int myParam1;
  private final int myStatus;
  private final byte[] myContent;

  public SendFileContentNotification(int param1, int status, byte[] content) {
    myParam1 = param1;
    myStatus = status;
    myContent = content;
  }

  @Override
  public short getMessageId() {
    return MessageId.MSG_SEND_FILE_CONTENT;
  }

  @Override
  public void serialize(DataOutputStream out) throws IOException {
    super.serialize(out);
    out.writeInt(myParam1);
    out.writeInt(myStatus);
    ZendDebugUtil.writeStringAsBytes(out, myContent);
  }

  @Override
  protected void appendParameters(Map<String, String> parameters) {
    super.appendParameters(parameters);
    appendParameters(parameters, "param1", myParam1);
    appendParameters(parameters, STATUS, myStatus);
    appendParameters(parameters, "length", myContent.length);
  }
}
