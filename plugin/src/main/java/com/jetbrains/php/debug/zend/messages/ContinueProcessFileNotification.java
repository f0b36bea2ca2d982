package com.jetbrains.php.debug.zend.messages;

import com.jetbrains.php.debug.zend.MessageId;

/**
 * Lets the debugger go on with the file it announced in a StartProcessFileNotification; only the message id is sent.
 */
public class ContinueProcessFileNotification extends ZendDebugOutputMessage {
  @Override
  public short getMessageId() {
    return MessageId.MSG_CONTINUE_PROCESS_FILE;
  }
}
