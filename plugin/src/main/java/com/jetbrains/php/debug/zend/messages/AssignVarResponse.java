package com.jetbrains.php.debug.zend.messages;

import com.jetbrains.php.debug.zend.MessageId;

/**
 * The debugger's answer to assigning a variable: the request id and the status only.
 */
public class AssignVarResponse extends ZendDebugResponse {
  @Override
  public short getMessageId() {
    return MessageId.MSG_ASSIGN_VAR_R;
  }
}
