package com.jetbrains.php.util.connection;

/**
 * Whether a listening server is running.
 */
public enum ServerConnectionStatus {
  STARTED, STOPPED
}
