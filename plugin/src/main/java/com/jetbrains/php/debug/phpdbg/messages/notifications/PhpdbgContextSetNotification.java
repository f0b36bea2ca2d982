/*
 * Incoming notification holding the file path named by the root element's context attribute.
 */
package com.jetbrains.php.debug.phpdbg.messages.notifications;

import com.jetbrains.php.debug.phpdbg.messages.PhpdbgInputMessage;
import com.jetbrains.php.debug.phpdbg.messages.PhpdbgMessages;

import java.io.IOException;

import org.jdom.Document;

public class PhpdbgContextSetNotification extends PhpdbgInputMessage {
  private String myFile;

  @Override
  public PhpdbgInputMessage deserialize(final Document packet) throws IOException {
    // JDOM returns null for a missing attribute, so a packet without context makes this line throw
    // a NullPointerException.
    myFile = packet.getRootElement().getAttribute(PhpdbgMessages.ATTR_CONTEXT).getValue();
    return this;
  }

  public String getFile() {
    return myFile;
  }
}
