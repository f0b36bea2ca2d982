// Stand-in for the Docker client (agent) that talks to the Docker engine: sign-in settings for an image
// registry.
package com.intellij.docker.agent;

public interface DockerAgentRegistryAuthConfig {
  String getServerAddress();

  String getUsername();
}
