package com.jetbrains.php.debug.zend.messages;

import com.jetbrains.php.debug.connection.OutputMessage;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A message from the IDE to the debugger. Its body starts with the 2-byte message id; requests add
 * their request id and fields after it.
 */
public abstract class ZendDebugOutputMessage extends ZendDebugMessage implements OutputMessage {
  public void serialize(DataOutputStream out) throws IOException {
    out.writeShort(getMessageId());
  }
}
