// Stand-in for the Docker client (agent) that talks to the Docker engine: a host path or named volume
// mounted at a container path.
package com.intellij.docker.agent.settings;

public interface DockerVolumeBinding {
  String getHostPath();

  String getContainerPath();

  boolean isReadOnly();
}
