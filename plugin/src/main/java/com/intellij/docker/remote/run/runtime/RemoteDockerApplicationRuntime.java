// Stand-in for the Docker engine side: a container to be made from a deployment configuration. No
// engine is reached here, so starting it fails.
package com.intellij.docker.remote.run.runtime;

import com.intellij.execution.process.ProcessOutput;
import com.intellij.remoteServer.util.ServerRuntimeException;
import org.jetbrains.annotations.NotNull;

public class RemoteDockerApplicationRuntime {
  private final DockerAgentDeploymentConfigImpl myConfig;

  private RemoteDockerApplicationRuntime(@NotNull DockerAgentDeploymentConfigImpl config) {
    myConfig = config;
  }

  public static @NotNull RemoteDockerApplicationRuntime createWithPullImage(@NotNull RemoteDockerRuntime runtime,
                                                                            @NotNull DockerAgentDeploymentConfigImpl config)
    throws ServerRuntimeException {
    return new RemoteDockerApplicationRuntime(config);
  }

  public @NotNull ProcessOutput startAndGetOutput() throws ServerRuntimeException {
    throw new ServerRuntimeException("No Docker engine to run image " + myConfig.getImageTag());
  }
}
