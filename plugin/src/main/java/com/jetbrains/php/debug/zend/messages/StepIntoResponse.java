package com.jetbrains.php.debug.zend.messages;

import com.jetbrains.php.debug.zend.MessageId;

/**
 * The debugger's answer to a step into: the request id and the status only.
 */
public class StepIntoResponse extends ZendDebugResponse {
  @Override
  public short getMessageId() {
    return MessageId.MSG_STEP_INTO_R;
  }
}
