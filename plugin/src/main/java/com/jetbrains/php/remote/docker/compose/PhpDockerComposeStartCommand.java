package com.jetbrains.php.remote.docker.compose;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * How a Docker Compose interpreter starts its container for each command: "run" a new container
 * of the service, "exec" in a running container, or bring the service "up" first.
 */
public enum PhpDockerComposeStartCommand {
  RUN, EXEC, UP;

  /** The command saved under its name; a missing or unknown name gives the default. */
  public static @NotNull PhpDockerComposeStartCommand parse(@Nullable String value, @NotNull PhpDockerComposeStartCommand defaultValue) {
    if (value != null) {
      for (PhpDockerComposeStartCommand command : values()) {
        if (command.name().equals(value)) return command;
      }
    }
    return defaultValue;
  }
}
