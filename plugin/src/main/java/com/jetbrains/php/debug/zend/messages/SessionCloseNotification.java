package com.jetbrains.php.debug.zend.messages;

import com.jetbrains.php.debug.zend.MessageId;

/**
 * Tells the debugger that the IDE ends the session (message 3); only the message id is sent.
 */
public class SessionCloseNotification extends ZendDebugOutputMessage {
  @Override
  public short getMessageId() {
    return MessageId.MSG_SESS_CLOSE;
  }
}
