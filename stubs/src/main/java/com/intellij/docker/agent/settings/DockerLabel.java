// Stand-in for the Docker client (agent) that talks to the Docker engine: a container label.
package com.intellij.docker.agent.settings;

public interface DockerLabel {
}
