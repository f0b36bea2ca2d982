package com.jetbrains.php.debug.connection;

/**
 * A message the IDE sends to the debugger engine; each protocol writes it in its own form.
 */
public interface OutputMessage extends Message {
}
