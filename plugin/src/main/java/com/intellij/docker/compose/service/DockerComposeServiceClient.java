/*
 * Binds a Docker runtime once and hands it to each compose command it makes. Every call returns a
 * new command object, so settings on one command don't carry over to the next.
 */
package com.intellij.docker.compose.service;

import com.intellij.docker.compose.service.commands.ComposeServiceExecCmd;
import com.intellij.docker.compose.service.commands.ComposeServiceRunCmd;
import com.intellij.docker.compose.service.commands.ComposeServiceUpCmd;
import com.intellij.docker.remote.run.runtime.RemoteDockerRuntime;
import org.jetbrains.annotations.NotNull;

/**
 * Makes the compose service commands (run, up, exec) against one Docker account.
 */
public final class DockerComposeServiceClient {
  private final RemoteDockerRuntime myRuntime;

  private DockerComposeServiceClient(@NotNull RemoteDockerRuntime runtime) {
    myRuntime = runtime;
  }

  public static @NotNull DockerComposeServiceClient getInstance(@NotNull RemoteDockerRuntime runtime) {
    // No instance is cached: each call wraps the runtime in a new client.
    return new DockerComposeServiceClient(runtime);
  }

  public @NotNull ComposeServiceRunCmd runServiceCmd() {
    return new ComposeServiceRunCmd(myRuntime);
  }

  public @NotNull ComposeServiceUpCmd upServicesCmd() {
    return new ComposeServiceUpCmd(myRuntime);
  }

  public @NotNull ComposeServiceExecCmd execServiceCmd() {
    return new ComposeServiceExecCmd(myRuntime);
  }
}
