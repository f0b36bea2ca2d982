// Stand-in for the Docker client (agent) that talks to the Docker engine: an environment variable of a
// container.
package com.intellij.docker.agent.settings;

public interface DockerEnvVar {
  String getName();

  String getValue();
}
