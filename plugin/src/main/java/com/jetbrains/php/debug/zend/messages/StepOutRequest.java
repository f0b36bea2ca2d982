package com.jetbrains.php.debug.zend.messages;

import com.jetbrains.php.debug.zend.MessageId;

/**
 * Runs until the current function returns (message 13). It has no fields after the request id.
 */
public class StepOutRequest extends ZendDebugRequest<StepOutResponse> {
  @Override
  public short getMessageId() {
    return MessageId.MSG_STEP_OUT;
  }
}
