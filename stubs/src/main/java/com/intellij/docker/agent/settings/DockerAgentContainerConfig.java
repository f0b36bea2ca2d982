// Stand-in for the Docker client (agent) that talks to the Docker engine: the settings of a container.
package com.intellij.docker.agent.settings;

public interface DockerAgentContainerConfig {
}
