package com.jetbrains.php.debug.connection;

import org.jetbrains.annotations.NotNull;

/**
 * Handles the messages of one class that the engine sends without being asked, such as status
 * changes and output notifications.
 */
public abstract class InputHandler<T extends Message> {
  public abstract void onResponse(@NotNull T message);
}
