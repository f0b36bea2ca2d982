package com.jetbrains.php.debug.connection;

/**
 * Where a debugger connection stands: not yet connected, connected to the debug engine, or disconnected again.
 */
public enum ConnectionStatus {
  NOT_CONNECTED, CONNECTED, DISCONNECTED
}
