package com.intellij.docker.cli;

import com.intellij.docker.agent.settings.DockerAgentContainerConfig;
import com.intellij.remoteServer.runtime.RemoteOperationCallback;

/**
 * Takes the container settings read from a "docker run" command line, or why they couldn't be.
 */
public interface DockerParseCliCallback extends RemoteOperationCallback {
  void succeeded(DockerAgentContainerConfig containerConfig);
}
