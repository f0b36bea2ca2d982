/*
 * Decodes the notice sent before the debugger runs a file. deserialize reads only the file name,
 * which getFileName returns to the handler that answers it.
 */
package com.jetbrains.php.debug.zend.messages;

import com.jetbrains.php.debug.zend.MessageId;
import com.jetbrains.php.debug.zend.ZendDebugUtil;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Sent before the debugger runs a file; it waits for a ContinueProcessFileNotification.
 */
public class StartProcessFileNotification extends ZendDebugDebuggerNotification {
  private String myFileName;

  @Override
  public short getMessageId() {
    return MessageId.MSG_START_PROCESS_FILE;
  }

  @Override
  public ZendDebugDebuggerNotification deserialize(DataInputStream in) throws IOException {
    // The body holds just this string after the message id, with no request id to read first.
    myFileName = ZendDebugUtil.readString(in);
    return this;
  }

  public String getFileName() {
    return myFileName;
  }

  @Override
  protected void appendParameters(Map<String, String> parameters) {
    super.appendParameters(parameters);
    appendParameters(parameters, "filename", myFileName);
  }
}
