package com.jetbrains.php.debug.connection;

/**
 * A message the debugger engine sends to the IDE: a response or a notification.
 */
public interface InputMessage extends Message {
}
