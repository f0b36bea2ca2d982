// Stand-in for the Docker client (agent) that talks to the Docker engine: a container port published on
// the host.
package com.intellij.docker.agent.settings;

public interface DockerPortBinding {
  String getHostIp();

  String getHostPort();

  int getContainerPort();

  String getProtocol();
}
