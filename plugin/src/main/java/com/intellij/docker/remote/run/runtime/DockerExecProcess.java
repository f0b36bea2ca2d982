// Stand-in for the Docker engine side: a process run in a new container. No engine is reached here: the docker command
// line it was given is printed, and starting it fails.
package com.intellij.docker.remote.run.runtime;

import com.intellij.docker.agent.settings.DockerEnvVar;
import com.intellij.docker.agent.settings.DockerVolumeBinding;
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
      // As the docker command line would run it, so that what the engine was given is seen.
      StringBuilder line = new StringBuilder("docker run --rm");
      for (DockerVolumeBinding volume : config.getVolumeBindings() == null ? new DockerVolumeBinding[0] : config.getVolumeBindings()) {
        line.append(" -v ").append(volume.getHostPath()).append(':').append(volume.getContainerPath()).append(volume.isReadOnly() ? ":ro" : "");
      }
      for (DockerEnvVar env : config.getEnvVars() == null ? new DockerEnvVar[0] : config.getEnvVars()) {
        line.append(" -e ").append(env.getName()).append('=').append(env.getValue());
      }
      if (config.getWorkingDir() != null) line.append(" -w ").append(config.getWorkingDir());
      if (config.getEntrypoint() != null) line.append(" --entrypoint ").append(String.join(" ", config.getEntrypoint()));
      line.append(' ').append(config.getImageTag());
      if (config.getCommand() != null) line.append(' ').append(String.join(" ", config.getCommand()));
      System.out.println(line);
      throw new ServerRuntimeException("No Docker engine to run image " + config.getImageTag());
    }
  }
}
