package com.intellij.docker.compose.configuration.beans.common;

import org.jetbrains.annotations.NotNull;

/**
 * The restart key of a service: "no", "always", "on-failure" or "unless-stopped".
 */
public final class RestartPolicy {
  private final String myValue;

  private RestartPolicy(@NotNull String value) {
    myValue = value;
  }

  public static @NotNull RestartPolicy noRestart() {
    return new RestartPolicy("no");
  }

  public @NotNull String getValue() {
    return myValue;
  }
}
