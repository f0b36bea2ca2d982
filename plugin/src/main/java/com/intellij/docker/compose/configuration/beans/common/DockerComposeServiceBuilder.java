/*
 * Collects the keys of one compose service in a map. Each setter turns its input into the value
 * the compose file holds and returns the builder for chaining. Every setter goes through one
 * private helper that either stores the value or drops the key, so a later call for the same key
 * replaces or clears an earlier one. build() hands back a copy of the collected keys.
 */
package com.intellij.docker.compose.configuration.beans.common;

import com.intellij.docker.agent.settings.DockerPortBinding;
import com.intellij.docker.agent.settings.DockerVolumeBinding;
import com.intellij.docker.agent.settings.DockerVolumesFrom;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builds one service of a compose configuration of version C. A null or empty value leaves its key
 * out, so the service in the user's files keeps its own setting.
 */
public class DockerComposeServiceBuilder<C extends DockerComposeConfiguration, B extends DockerComposeServiceBuilder<C, B>> {
  private final Map<String, Object> myService = new LinkedHashMap<>();

  /**
   * A null, an empty list or an empty map removes the key, so an empty array or map clears it just
   * as null does. An empty string is kept, which is how an entrypoint line can be set to empty.
   */
  @SuppressWarnings("unchecked")
  private B set(@NotNull String key, @Nullable Object value) {
    if (value == null || value instanceof List && ((List<?>)value).isEmpty() || value instanceof Map && ((Map<?, ?>)value).isEmpty()) {
      myService.remove(key);
    }
    else {
      myService.put(key, value);
    }
    return (B)this;
  }

  private static @Nullable List<String> list(String @Nullable [] values) {
    return values == null ? null : Arrays.asList(values);
  }

  public @NotNull B withEntrypoint(String @Nullable [] entrypoint) {
    return set("entrypoint", list(entrypoint));
  }

  /**
   * The entrypoint as one line; an empty line clears the image's entrypoint.
   */
  public @NotNull B withEntrypointLine(@NotNull String entrypoint) {
    return set("entrypoint", entrypoint);
  }

  public @NotNull B withCommand(String @Nullable [] command) {
    return set("command", list(command));
  }

  public @NotNull B withWorkingDir(@Nullable String workingDir) {
    return set("working_dir", workingDir);
  }

  public @NotNull B withEnvironment(@Nullable Map<String, String> environment) {
    // The map is copied, so later changes to the caller's map don't reach the service.
    return set("environment", environment == null ? null : new LinkedHashMap<>(environment));
  }

  public @NotNull B withVolumesFrom(DockerVolumesFrom @Nullable [] volumesFrom) {
    if (volumesFrom == null) return set("volumes_from", null);
    List<String> result = new ArrayList<>();
    for (DockerVolumesFrom next : volumesFrom) {
      // For example, a read-only entry named db becomes "db:ro".
      result.add(next.isReadOnly() ? next.getName() + ":ro" : next.getName());
    }
    return set("volumes_from", result);
  }

  /**
   * Each binding becomes "source:container path", with ":ro" for a read-only one.
   */
  public @NotNull B withBindVolumes(DockerVolumeBinding @Nullable [] bindings) {
    if (bindings == null) return set("volumes", null);
    List<String> result = new ArrayList<>();
    for (DockerVolumeBinding next : bindings) {
      String volume = next.getHostPath() + ":" + next.getContainerPath();
      result.add(next.isReadOnly() ? volume + ":ro" : volume);
    }
    return set("volumes", result);
  }

  /**
   * Each binding becomes "[host ip:]host port:container port[/protocol]".
   */
  public @NotNull B withPorts(DockerPortBinding @Nullable [] ports) {
    if (ports == null) return set("ports", null);
    List<String> result = new ArrayList<>();
    for (DockerPortBinding next : ports) {
      String port = next.getHostPort() + ":" + next.getContainerPort();
      if (next.getHostIp() != null) port = next.getHostIp() + ":" + port;
      if (next.getProtocol() != null) port = port + "/" + next.getProtocol();
      result.add(port);
    }
    return set("ports", result);
  }

  public @NotNull B withUser(@Nullable String user) {
    return set("user", user);
  }

  public @NotNull B withRestartPolicy(@Nullable RestartPolicy restartPolicy) {
    return set("restart", restartPolicy == null ? null : restartPolicy.getValue());
  }

  public @NotNull B withStdinOpen(boolean stdinOpen) {
    // False drops the key instead of writing false, so the user's own stdin_open setting stays in
    // place.
    return set("stdin_open", stdinOpen ? Boolean.TRUE : null);
  }

  public @NotNull Map<String, Object> build() {
    return new LinkedHashMap<>(myService);
  }
}
