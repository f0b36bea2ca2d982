/*
 * Decodes an error reported by the debugger itself rather than by the script. deserialize reads
 * the level and then the text, and the getters return them.
 */
package com.jetbrains.php.debug.zend.messages;

import com.jetbrains.php.debug.zend.MessageId;
import com.jetbrains.php.debug.zend.ZendDebugUtil;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Map;

/**
 * An error of the debugger itself: its level and message.
 */
public class ServerErrorNotification extends ZendDebugDebuggerNotification {
  private int myErrorLevel;
  private String myText;

  @Override
  public short getMessageId() {
    return MessageId.MSG_ERROR;
  }

  @Override
  public ZendDebugDebuggerNotification deserialize(DataInputStream in) throws IOException {
    // The level is kept as a raw 4-byte int and must be read before the string that follows it.
    myErrorLevel = in.readInt();
    myText = ZendDebugUtil.readString(in);
    return this;
  }

  public int getErrorLevel() {
    return myErrorLevel;
  }

  public String getText() {
    return myText;
  }

  @Override
  protected void appendParameters(Map<String, String> parameters) {
    super.appendParameters(parameters);
    appendParameters(parameters, "errorlevel", myErrorLevel);
    appendParameters(parameters, "text", myText);
  }
}
