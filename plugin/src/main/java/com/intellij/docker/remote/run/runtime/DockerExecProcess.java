// Stand-in for the Docker engine side: a process run in a new container. No engine is reached here,
// so starting one fails.
package com.intellij.docker.remote.run.runtime;

import com.intellij.remote.RemoteProcess;
import com.intellij.remoteServer.util.ServerRuntimeException;
import org.jetbrains.annotations.NotNull;

import java.io.IOException;

public final class DockerExecProcess {
  private DockerExecProcess() {
  }

  public static final class Factory {
    private Factory() {
    }

    /** Runs the configuration's command in a container that is removed when the process ends. */
    public static @NotNull RemoteProcess startProcessWithRemove(@NotNull RemoteDockerRuntime runtime,
                                                                @NotNull DockerAgentDeploymentConfigImpl config)
      throws ServerRuntimeException, IOException {
      throw new ServerRuntimeException("No Docker engine to run image " + config.getImageTag());
    }
  }
}
