/*
 * Incoming notification that keeps the value of the root element's type attribute.
 */
package com.jetbrains.php.debug.phpdbg.messages.notifications;

import com.jetbrains.php.debug.phpdbg.messages.PhpdbgInputMessage;
import com.jetbrains.php.debug.phpdbg.messages.PhpdbgMessages;

import java.io.IOException;

import org.jdom.Document;

public class PhpdbgScriptEndNotification extends PhpdbgInputMessage {
  private String myType;

  @Override
  public PhpdbgInputMessage deserialize(final Document packet) throws IOException {
    // Throws a NullPointerException when the packet has no type attribute, since getAttribute then
    // returns null.
    myType = packet.getRootElement().getAttribute(PhpdbgMessages.ATTR_TYPE).getValue();
    return this;
  }

  public String getType() {
    return myType;
  }
}
