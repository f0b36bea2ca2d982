// Stand-in for the Docker client (agent) that talks to the Docker engine: a link to another container.
package com.intellij.docker.agent.settings;

public interface DockerLink {
}
