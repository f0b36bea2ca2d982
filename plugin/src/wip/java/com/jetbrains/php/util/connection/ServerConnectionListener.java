package com.jetbrains.php.util.connection;

import java.util.EventListener;

import org.jetbrains.annotations.NotNull;

/**
 * Told when a server connection starts or stops listening.
 */
public interface ServerConnectionListener<S extends ServerConnection> extends EventListener {
  void statusChanged(@NotNull S connection, ServerConnectionStatus status);
}
