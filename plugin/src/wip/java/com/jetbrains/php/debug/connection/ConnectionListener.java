package com.jetbrains.php.debug.connection;

import java.util.EventListener;

import org.jetbrains.annotations.NotNull;

/**
 * Told each time a debugger connection's status changes.
 */
public interface ConnectionListener<C extends PhpDebugConnection> extends EventListener {
  void statusChanged(@NotNull C connection, @NotNull ConnectionStatus status);
}
