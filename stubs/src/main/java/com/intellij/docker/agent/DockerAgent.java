// Stand-in for the Docker client (agent) that talks to the Docker engine: the connection to one engine.
package com.intellij.docker.agent;

public interface DockerAgent {
}
