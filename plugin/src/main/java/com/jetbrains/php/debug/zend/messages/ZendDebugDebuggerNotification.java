package com.jetbrains.php.debug.zend.messages;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A message the debugger sends on its own, not as the answer to a request; it carries no request
 * id. Notifications without fields keep this deserialize, which reads nothing.
 */
public abstract class ZendDebugDebuggerNotification extends ZendDebugInputMessage {
  @Override
  public ZendDebugDebuggerNotification deserialize(DataInputStream in) throws IOException {
    return this;
  }
}
