package com.jetbrains.php.debug.zend.messages;

import com.jetbrains.php.debug.zend.MessageId;

/**
 * The debugger's answer to setting the debugger options: the request id and the status only.
 */
public class SetOptionsResponse extends ZendDebugResponse {
  @Override
  public short getMessageId() {
    return MessageId.MSG_SET_OPTIONS_R;
  }
}
