// Stand-in for the Docker client (agent) that talks to the Docker engine: where the engine is and how
// to reach it.
package com.intellij.docker.agent;

public interface DockerAgentConfig {
  String getApiUrl();

  String getCertificatesPath();
}
