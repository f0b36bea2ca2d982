package com.jetbrains.php.util.connection;

import org.jetbrains.annotations.NotNull;

/**
 * Takes over a connection a server accepted for a session it was registered for.
 */
public interface ConnectionHandler<C> {
  void handle(@NotNull C connection);
}
