package com.intellij.docker.remote;

import com.intellij.docker.agent.DockerAgentApplication;
import com.intellij.docker.remote.run.runtime.RemoteDockerRuntime;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.remoteServer.util.ServerRuntimeException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Map;

/**
 * The containers that compose made for a service of an interpreter's compose files.
 */
public final class DockerComposeContainerUtil {
  /** The label compose gives each container of a scaled service: its number, from 1. */
  private static final String CONTAINER_NUMBER_LABEL = "com.docker.compose.container-number";

  private DockerComposeContainerUtil() {
  }

  /**
   * The service's container on the engine, or null when there is none (or, with onlyRunning, none
   * that runs). No engine is reached here, so there is none.
   */
  public static @Nullable DockerAgentApplication findContainerByServiceName(@NotNull Project project,
                                                                           @NotNull RemoteDockerRuntime runtime,
                                                                           @NotNull DockerComposeCredentialsHolder credentials,
                                                                           boolean onlyRunning) throws ServerRuntimeException {
    return null;
  }

  /** The container's number among the service's containers, or defaultIndex when the label is missing or no number. */
  public static int getContainerIndex(@Nullable Map<String, String> labels, int defaultIndex) {
    String number = labels == null ? null : labels.get(CONTAINER_NUMBER_LABEL);
    return StringUtil.parseInt(number, defaultIndex);
  }

  /** The environment the compose command runs with for these credentials; they carry none of their own. */
  public static @NotNull Map<String, String> getEnvs(@NotNull DockerComposeCredentialsHolder credentials) {
    return Map.of();
  }
}
