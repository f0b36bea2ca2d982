// Stand-in for the Docker client (agent) that talks to the Docker engine: a "docker run" command line to
// read into container settings.
package com.intellij.docker.agent;

public interface DockerParseCliConfig {
  String getCommandLine();
}
