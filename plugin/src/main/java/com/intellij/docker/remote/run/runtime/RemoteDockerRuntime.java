package com.intellij.docker.remote.run.runtime;

import com.intellij.docker.DockerCloudConfiguration;
import com.intellij.openapi.project.Project;
import com.intellij.remoteServer.util.ServerRuntimeException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A Docker server as seen from a run: its settings and the project it runs for. Compose commands
 * take their executable and connection from it.
 */
public class RemoteDockerRuntime {
  private final DockerCloudConfiguration myConfiguration;
  private final Project myProject;

  private RemoteDockerRuntime(@NotNull DockerCloudConfiguration configuration, @Nullable Project project) {
    myConfiguration = configuration;
    myProject = project;
  }

  public static @NotNull RemoteDockerRuntime create(@Nullable DockerCloudConfiguration configuration, @Nullable Project project)
    throws ServerRuntimeException {
    if (configuration == null) {
      throw new ServerRuntimeException("Docker server is not configured");
    }
    return new RemoteDockerRuntime(configuration, project);
  }

  public @NotNull DockerCloudConfiguration getConfiguration() {
    return myConfiguration;
  }

  public @Nullable Project getProject() {
    return myProject;
  }
}
