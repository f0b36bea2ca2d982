/*
 * Incoming error notification built on the shared output base, always flagged as an error.
 */
package com.jetbrains.php.debug.phpdbg.messages.notifications;

import com.jetbrains.php.debug.phpdbg.messages.PhpdbgInputMessage;
import com.jetbrains.php.debug.phpdbg.messages.PhpdbgMessages;

import java.io.IOException;

import org.jdom.Document;

public class PhpdbgScriptErrorNotification extends PhpdbgScriptOutputNotificationBase {
  @Override
  public PhpdbgInputMessage deserialize(final Document packet) throws IOException {
    // Text comes from the msg attribute and is null when that attribute is absent.
    myText = packet.getRootElement().getAttributeValue(PhpdbgMessages.ATTR_MSG);
    myIsError = true;
    return this;
  }
}
