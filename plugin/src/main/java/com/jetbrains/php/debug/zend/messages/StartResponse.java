package com.jetbrains.php.debug.zend.messages;

import com.jetbrains.php.debug.zend.MessageId;

/**
 * The debugger's answer to the start request: the request id and the status only.
 */
public class StartResponse extends ZendDebugResponse {
  @Override
  public short getMessageId() {
    return MessageId.MSG_START_R;
  }
}
