package com.intellij.docker.compose.configuration.beans.common;

import org.jetbrains.annotations.NotNull;

/**
 * A port of a compose service as written in a compose file or after "-p": for example "8080:80",
 * "127.0.0.1:9000:9000" or "80".
 */
public class DockerComposePort {
  private final String myStringValue;

  public DockerComposePort(@NotNull String stringValue) {
    myStringValue = stringValue;
  }

  public @NotNull String getStringValue() {
    return myStringValue;
  }
}
