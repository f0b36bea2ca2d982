package com.jetbrains.php.debug.zend.messages;

import com.jetbrains.php.debug.zend.MessageId;

/**
 * Lets the script run on to the next breakpoint (message 14). It has no fields after the request id.
 */
public class GoRequest extends ZendDebugRequest<GoResponse> {
  @Override
  public short getMessageId() {
    return MessageId.MSG_GO;
  }
}
