/*
 * Incoming output notification built on the shared output base.
 */
package com.jetbrains.php.debug.phpdbg.messages.notifications;

import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.debug.phpdbg.messages.PhpdbgInputMessage;
import com.jetbrains.php.debug.phpdbg.messages.PhpdbgMessages;

import java.io.IOException;

import org.jdom.Document;

public class PhpdbgScriptOutputNotification extends PhpdbgScriptOutputNotificationBase {
  @Override
  public PhpdbgInputMessage deserialize(final Document packet) throws IOException {
    // Takes the root element's text content as the output.
    myText = packet.getRootElement().getText();
    // Only type="stderr" sets the error flag; "stdout" or no type attribute gives normal output.
    myIsError = StringUtil.equals(PhpdbgMessages.STDERR, packet.getRootElement().getAttributeValue(PhpdbgMessages.ATTR_TYPE));
    return this;
  }
}
