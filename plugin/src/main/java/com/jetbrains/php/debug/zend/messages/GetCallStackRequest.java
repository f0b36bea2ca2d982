package com.jetbrains.php.debug.zend.messages;

import com.jetbrains.php.debug.zend.MessageId;

/**
 * Asks for the call stack of the suspended script (message 34). It has no fields after the request id.
 */
public class GetCallStackRequest extends ZendDebugRequest<GetCallStackResponse> {
  @Override
  public short getMessageId() {
    return MessageId.MSG_GET_CALL_STACK;
  }
}
