package com.jetbrains.php.debug.zend.messages;

import com.jetbrains.php.debug.zend.MessageId;

/**
 * The debugger's answer to a go request: the request id and the status only.
 */
public class GoResponse extends ZendDebugResponse {
  @Override
  public short getMessageId() {
    return MessageId.MSG_GO_R;
  }
}
