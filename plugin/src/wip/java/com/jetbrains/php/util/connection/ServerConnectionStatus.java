package com.jetbrains.php.util.connection;

/**
 * Whether a server connection listens for incoming connections.
 */
public enum ServerConnectionStatus {
  STARTED,
  STOPPED
}
