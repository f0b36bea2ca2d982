package com.intellij.docker.compose.configuration.beans.common;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * The contents of a compose file, in the shape of its file format version. A service is kept as
 * the mapping of its keys to values (strings, booleans, lists and mappings), in file order.
 */
public interface DockerComposeConfiguration {
  @NotNull Map<String, Map<String, Object>> getServices();

  <R> R accept(@NotNull Visitor<R> visitor);

  interface Visitor<R> {
    R visit(@NotNull com.intellij.docker.compose.configuration.beans.v1.DockerComposeConfigurationV1 configuration);

    R visit(@NotNull com.intellij.docker.compose.configuration.beans.v2.DockerComposeConfigurationV2 configuration);
  }
}
