package com.jetbrains.php.debug.zend.messages;

import com.jetbrains.php.debug.zend.MessageId;

/**
 * Steps over the next statement (message 12). It has no fields after the request id.
 */
public class StepOverRequest extends ZendDebugRequest<StepOverResponse> {
  @Override
  public short getMessageId() {
    return MessageId.MSG_STEP_OVER;
  }
}
