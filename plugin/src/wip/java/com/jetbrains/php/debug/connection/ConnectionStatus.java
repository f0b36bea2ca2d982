package com.jetbrains.php.debug.connection;

/**
 * Where a debugger connection stands: not yet connected, connected, or closed.
 */
public enum ConnectionStatus {
  NOT_CONNECTED, CONNECTED, DISCONNECTED
}
