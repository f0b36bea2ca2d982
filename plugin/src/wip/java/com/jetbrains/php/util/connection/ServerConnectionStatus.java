package com.jetbrains.php.util.connection;

/**
 * Whether a listening server connection is accepting connections.
 */
public enum ServerConnectionStatus {
  STARTED, STOPPED
}
