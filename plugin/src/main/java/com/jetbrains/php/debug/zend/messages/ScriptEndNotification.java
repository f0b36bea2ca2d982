package com.jetbrains.php.debug.zend.messages;

import com.jetbrains.php.debug.zend.MessageId;

/**
 * Sent when the script has finished.
 */
public class ScriptEndNotification extends ZendDebugDebuggerNotification {
  @Override
  public short getMessageId() {
    return MessageId.MSG_SCRIPT_END;
  }
}
