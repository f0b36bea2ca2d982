// Stand-in for the Docker client (agent) that talks to the Docker engine: an image reference in a registry.
package com.intellij.docker.agent;

public interface DockerAgentRepositoryConfig {
  String getQualifiedTag();
}
