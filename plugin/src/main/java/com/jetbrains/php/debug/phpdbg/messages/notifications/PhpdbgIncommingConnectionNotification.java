/*
 * Incoming notification recording whether phpdbg reported a successful import.
 */
package com.jetbrains.php.debug.phpdbg.messages.notifications;

import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.debug.phpdbg.messages.PhpdbgInputMessage;
import com.jetbrains.php.debug.phpdbg.messages.PhpdbgMessages;

import java.io.IOException;

import org.jdom.Document;

public class PhpdbgIncommingConnectionNotification extends PhpdbgInputMessage {
  protected int myStatus;

  @Override
  public PhpdbgInputMessage deserialize(Document packet) throws IOException {
    // 1 when import equals "success", -1 for any other value or a missing attribute; before
    // deserialize runs the status is 0.
    myStatus = StringUtil.equals(packet.getRootElement().getAttributeValue(PhpdbgMessages.ATTR_IMPORT), PhpdbgMessages.SUCCESS) ? 1 : -1;
    
    return this;
  }
}
