package com.jetbrains.php.debug.zend.messages;

import com.jetbrains.php.debug.zend.MessageId;

/**
 * Steps into the next call (message 11). It has no fields after the request id.
 */
public class StepIntoRequest extends ZendDebugRequest<StepIntoResponse> {
  @Override
  public short getMessageId() {
    return MessageId.MSG_STEP_INTO;
  }
}
