package com.jetbrains.php.debug.zend.messages;

import com.jetbrains.php.debug.zend.MessageId;

/**
 * The debugger's answer to closing the session: the request id and the status only.
 */
public class SessionCloseResponse extends ZendDebugResponse {
  @Override
  public short getMessageId() {
    return MessageId.MSG_SESS_CLOSE_R;
  }
}
