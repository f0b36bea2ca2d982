/*
 * Incoming message that keeps nothing from its packet; deserialize returns the same instance.
 */
package com.jetbrains.php.debug.phpdbg.messages.notifications;

import com.jetbrains.php.debug.phpdbg.messages.PhpdbgInputMessage;

import java.io.IOException;

import org.jdom.Document;

public class PhpdbgInfoNotification extends PhpdbgInputMessage {
  @Override
  public PhpdbgInputMessage deserialize(final Document packet) throws IOException {
    return this;
  }
}
