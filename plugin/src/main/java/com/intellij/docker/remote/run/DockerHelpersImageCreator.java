// Stand-in for the Docker engine side: the container that holds an IDE's helper scripts, whose
// volume the interpreter containers mount. No image is built here; the names are given as set up.
package com.intellij.docker.remote.run;

import com.intellij.docker.agent.settings.DockerVolumesFrom;
import com.intellij.docker.compose.service.commands.SharedVolume;
import com.intellij.docker.remote.run.runtime.RemoteDockerRuntime;
import com.intellij.remoteServer.util.ServerRuntimeException;
import org.jetbrains.annotations.NotNull;

import java.io.File;
import java.io.IOException;
import java.util.List;

public abstract class DockerHelpersImageCreator {
  private final String myVolumeName;
  private final String myContainerPath;
  private final String myContainerName;

  /** The version label and environment variable name tell the helpers image apart on the engine. */
  protected DockerHelpersImageCreator(@NotNull String volumeName, @NotNull String versionLabel, @NotNull String containerPath,
                                      @NotNull String pathEnvName, @NotNull String containerName) {
    myVolumeName = volumeName;
    myContainerPath = containerPath;
    myContainerName = containerName;
  }

  /** The local folders whose content goes into the helpers image. */
  protected abstract @NotNull List<File> getHelpersRoots() throws IOException;

  public DockerVolumesFrom @NotNull [] getHelpersContainerVolumesFrom(@NotNull RemoteDockerRuntime runtime)
    throws IOException, ServerRuntimeException {
    return new DockerVolumesFrom[]{new DockerVolumesFrom() {
      @Override
      public String getName() {
        return myContainerName;
      }

      @Override
      public boolean isReadOnly() {
        return true;
      }
    }};
  }

  public @NotNull SharedVolume getHelpersContainerSharedVolume(@NotNull RemoteDockerRuntime runtime)
    throws IOException, ServerRuntimeException {
    return new SharedVolume(myVolumeName, myContainerPath);
  }
}
