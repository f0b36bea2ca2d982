/*
 * Decodes one header line that the running script sent. deserialize reads the single string field,
 * and getText returns it.
 */
package com.jetbrains.php.debug.zend.messages;

import com.jetbrains.php.debug.zend.MessageId;
import com.jetbrains.php.debug.zend.ZendDebugUtil;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Map;

/**
 * An HTTP header the script sent.
 */
public class HeaderOutputNotification extends ZendDebugDebuggerNotification {
  private String myText;

  @Override
  public short getMessageId() {
    return MessageId.MSG_HEADER_OUTPUT;
  }

  @Override
  public ZendDebugDebuggerNotification deserialize(DataInputStream in) throws IOException {
    myText = ZendDebugUtil.readString(in);
    return this;
  }

  public String getText() {
    return myText;
  }

  @Override
  protected void appendParameters(Map<String, String> parameters) {
    // The parameter map gets only the text, under the key "text", after whatever the superclass
    // adds.
    super.appendParameters(parameters);
    appendParameters(parameters, "text", myText);
  }
}
