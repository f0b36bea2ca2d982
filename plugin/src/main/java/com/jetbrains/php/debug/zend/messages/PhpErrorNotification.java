/*
 * Decodes a PHP error report. deserialize reads four fields in wire order into the private fields,
 * the getters expose them, and appendParameters lists them under lowercase keys in the same order.
 */
package com.jetbrains.php.debug.zend.messages;

import com.jetbrains.php.debug.zend.MessageId;
import com.jetbrains.php.debug.zend.ZendDebugUtil;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Map;

/**
 * A PHP error the script raised: its error code (a power of two, see ZendDebugUtil.getErrorName), file, line and message.
 */
public class PhpErrorNotification extends ZendDebugDebuggerNotification {
  private int myErrorType;
  private String myFilename;
  private int myLineNumber;
  private String myText;

  @Override
  public short getMessageId() {
    return MessageId.MSG_PHP_ERROR;
  }

  @Override
  public ZendDebugDebuggerNotification deserialize(DataInputStream in) throws IOException {
    // The order is int, string, int, string. The two ints are 4-byte big-endian values read by
    // DataInputStream, and reading out of order would shift every later field.
    myErrorType = in.readInt();
    myFilename = ZendDebugUtil.readString(in);
    myLineNumber = in.readInt();
    myText = ZendDebugUtil.readString(in);
    return this;
  }

  public int getErrorType() {
    return myErrorType;
  }

  public String getFilename() {
    return myFilename;
  }

  /**
   * Returned exactly as the debugger sent it, with no offset applied here.
   */
  public int getLineNumber() {
    return myLineNumber;
  }

  public String getText() {
    return myText;
  }

  @Override
  protected void appendParameters(Map<String, String> parameters) {
    super.appendParameters(parameters);
    appendParameters(parameters, "errortype", myErrorType);
    appendParameters(parameters, "filename", myFilename);
    appendParameters(parameters, "linenumber", myLineNumber);
    appendParameters(parameters, "text", myText);
  }
}
