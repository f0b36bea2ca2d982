package com.jetbrains.php.debug.zend.messages;

import com.jetbrains.php.debug.zend.MessageId;

/**
 * The debugger's answer to a step out: the request id and the status only.
 */
public class StepOutResponse extends ZendDebugResponse {
  @Override
  public short getMessageId() {
    return MessageId.MSG_STEP_OUT_R;
  }
}
