package com.jetbrains.php.debug.zend.messages;

import com.jetbrains.php.debug.zend.MessageId;

/**
 * The debugger's answer to the stop request: the request id and the status only.
 */
public class StopResponse extends ZendDebugResponse {
  @Override
  public short getMessageId() {
    return MessageId.MSG_STOP_R;
  }
}
