/*
 * Decodes a debugger notification that names a file for fast lookup. deserialize reads an int and
 * then the file name from the body, and the getters return them afterwards.
 */
package com.jetbrains.php.debug.zend.messages;

import com.jetbrains.php.debug.zend.MessageId;
import com.jetbrains.php.debug.zend.ZendDebugUtil;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Like GetFileContentNotification, for the debugger's fast file lookup.
 */
public class GetFileContentFastNotification extends ZendDebugDebuggerNotification {
  private int myParam1;
  private String myFileName;

  @Override
  public short getMessageId() {
    return MessageId.MSG_GET_FILE_CONTENT_FAST;
  }

  @Override
  public ZendDebugDebuggerNotification deserialize(DataInputStream in) throws IOException {
    // The int must be read before the string. Notifications carry no request id, so these two
    // reads start right after the message id.
    myParam1 = in.readInt();
    myFileName = ZendDebugUtil.readString(in);
    return this;
  }

  public int getParam1() {
    return myParam1;
  }

  public String getFileName() {
    return myFileName;
  }

  @Override
  protected void appendParameters(Map<String, String> parameters) {
    super.appendParameters(parameters);
    appendParameters(parameters, "param1", myParam1);
    appendParameters(parameters, "filename", myFileName);
  }
}
