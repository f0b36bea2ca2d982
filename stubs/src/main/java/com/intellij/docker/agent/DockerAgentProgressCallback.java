// Stand-in for the Docker client (agent) that talks to the Docker engine: progress of a long engine call.
package com.intellij.docker.agent;

public interface DockerAgentProgressCallback {
  void step(String message);

  void succeeded(String message);

  void failed(String message);
}
