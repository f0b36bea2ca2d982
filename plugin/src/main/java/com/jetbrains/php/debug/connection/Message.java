package com.jetbrains.php.debug.connection;

/**
 * A message of a debugger protocol, in either direction.
 */
public interface Message {
}
