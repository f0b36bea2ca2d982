package com.jetbrains.php.debug.zend.messages;

import com.jetbrains.php.debug.connection.InputMessage;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A message from the debugger to the IDE. The message id has already been read from the packet
 * when deserialize runs; it reads the rest of the body.
 */
public abstract class ZendDebugInputMessage extends ZendDebugMessage implements InputMessage {
  public abstract ZendDebugInputMessage deserialize(DataInputStream in) throws IOException;
}
