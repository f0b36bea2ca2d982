// Stand-in for the Docker client (agent) that talks to the Docker engine: a container whose volumes are
// mounted.
package com.intellij.docker.agent.settings;

public interface DockerVolumesFrom {
  String getName();

  boolean isReadOnly();
}
