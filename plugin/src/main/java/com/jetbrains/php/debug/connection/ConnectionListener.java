package com.jetbrains.php.debug.connection;

import org.jetbrains.annotations.NotNull;

import java.util.EventListener;

/**
 * Told when the status of a debugger connection changes.
 */
public interface ConnectionListener<C> extends EventListener {
  void statusChanged(@NotNull C connection, @NotNull ConnectionStatus status);
}
