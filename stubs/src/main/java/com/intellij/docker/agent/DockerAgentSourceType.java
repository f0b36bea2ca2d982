// Stand-in for the Docker client (agent) that talks to the Docker engine: what a container is made from.
package com.intellij.docker.agent;

public enum DockerAgentSourceType {
  IMAGE, DOCKERFILE
}
