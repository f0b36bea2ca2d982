/*
 * Incoming message that reads nothing from its packet; deserialize returns the same instance
 * unchanged.
 */
package com.jetbrains.php.debug.phpdbg.messages.notifications;

import com.jetbrains.php.debug.phpdbg.messages.PhpdbgInputMessage;

import java.io.IOException;

import org.jdom.Document;

public class PhpdbgUnknownMessage extends PhpdbgInputMessage {
  @Override
  public PhpdbgInputMessage deserialize(final Document packet) throws IOException {
    return this;
  }
}
