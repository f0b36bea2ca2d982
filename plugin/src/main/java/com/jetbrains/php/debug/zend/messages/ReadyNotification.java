/*
 * Decodes the position where the script stopped. deserialize reads the file name and then the
 * line, and the getters return them unchanged.
 */
package com.jetbrains.php.debug.zend.messages;

import com.jetbrains.php.debug.zend.MessageId;
import com.jetbrains.php.debug.zend.ZendDebugUtil;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Sent when the script stops (at a breakpoint or after a step): the file and line it stands at.
 */
public class ReadyNotification extends ZendDebugDebuggerNotification {
  private String myFilename;
  private int myLineNumber;

  @Override
  public short getMessageId() {
    return MessageId.MSG_READY;
  }

  @Override
  public ZendDebugDebuggerNotification deserialize(DataInputStream in) throws IOException {
    // The name comes first and the 4-byte line number second. This is the reverse of
    // PhpErrorNotification, where an int comes before the name.
    myFilename = ZendDebugUtil.readString(in);
    myLineNumber = in.readInt();
    return this;
  }

  public String getFilename() {
    return myFilename;
  }

  public int getLineNumber() {
    return myLineNumber;
  }

  @Override
  protected void appendParameters(Map<String, String> parameters) {
    super.appendParameters(parameters);
    appendParameters(parameters, "filename", myFilename);
    appendParameters(parameters, "linenumber", myLineNumber);
  }
}
