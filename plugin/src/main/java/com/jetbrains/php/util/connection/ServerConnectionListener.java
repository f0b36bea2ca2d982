package com.jetbrains.php.util.connection;

import java.util.EventListener;

import org.jetbrains.annotations.NotNull;

/**
 * Told each time a listening server starts or stops.
 */
public interface ServerConnectionListener<S extends ServerConnection> extends EventListener {
  void statusChanged(@NotNull S connection, ServerConnectionStatus status);
}
