package com.jetbrains.php.debug.zend.messages;

import com.jetbrains.php.debug.zend.MessageId;

/**
 * Asks the debugger to start running the script (message 1). It has no fields after the request id.
 */
public class StartRequest extends ZendDebugRequest<StartResponse> {
  @Override
  public short getMessageId() {
    return MessageId.MSG_START;
  }
}
