package com.jetbrains.php.debug.zend.messages;

import com.jetbrains.php.debug.zend.MessageId;

/**
 * The debugger's answer to removing a breakpoint: the request id and the status only.
 */
public class DeleteBreakpointResponse extends ZendDebugResponse {
  @Override
  public short getMessageId() {
    return MessageId.MSG_DEL_BREAKPOINT_R;
  }
}
