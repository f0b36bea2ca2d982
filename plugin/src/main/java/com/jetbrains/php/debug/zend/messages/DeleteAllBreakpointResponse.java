package com.jetbrains.php.debug.zend.messages;

import com.jetbrains.php.debug.zend.MessageId;

/**
 * The debugger's answer to removing all breakpoints: the request id and the status only.
 */
public class DeleteAllBreakpointResponse extends ZendDebugResponse {
  @Override
  public short getMessageId() {
    return MessageId.MSG_DEL_ALL_BREAKPOINTS_R;
  }
}
