package com.jetbrains.php.util.connection;

import org.jetbrains.annotations.NotNull;

/**
 * Takes a connection that arrived for the session it was registered for.
 */
public interface ConnectionHandler<C> {
  void handle(@NotNull C connection);
}
