package com.jetbrains.php.debug.connection;

import java.util.EventListener;

import org.jetbrains.annotations.NotNull;

/**
 * Told when a debugger connection changes its {@link ConnectionStatus}.
 */
public interface ConnectionListener<C extends PhpDebugConnection> extends EventListener {
  void statusChanged(@NotNull C connection, @NotNull ConnectionStatus status);
}
