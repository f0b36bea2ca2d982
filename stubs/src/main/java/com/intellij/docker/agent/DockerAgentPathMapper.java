// Stand-in for the Docker client (agent) that talks to the Docker engine: maps local paths to paths the
// engine sees.
package com.intellij.docker.agent;

public interface DockerAgentPathMapper {
  String mapToRemote(String localPath);
}
