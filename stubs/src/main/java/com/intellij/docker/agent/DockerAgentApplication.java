// Stand-in for the Docker client (agent) that talks to the Docker engine: a container or image on the
// engine, and the calls that act on it.
package com.intellij.docker.agent;

import com.intellij.docker.agent.settings.DockerAgentContainerConfig;
import com.intellij.remoteServer.agent.util.CloudAgentLoggingHandler;

import java.util.Map;

public interface DockerAgentApplication {
  String getName();

  String getContainerId();

  String getContainerName();

  String[] getContainerNames();

  String getContainerStatus();

  Map<String, String> getContainerLabels();

  String getImageId();

  String getImageParentId();

  String[] getImageRepoTags();

  void startContainer();

  void stopContainer();

  void deleteContainer();

  void deleteImage();

  String createContainer();

  DockerAgentContainerConfig inspect();

  void updateContainer(DockerAgentContainerConfig config);

  void showLog(CloudAgentLoggingHandler loggingHandler);

  void inspect2log(CloudAgentLoggingHandler loggingHandler);

  void showProcesses(CloudAgentLoggingHandler loggingHandler);

  void attach(CloudAgentLoggingHandler loggingHandler);

  void exec(CloudAgentLoggingHandler loggingHandler, String[] command, String logName);

  OngoingProcess pushImage(DockerAgentRepositoryConfig repositoryConfig, DockerAgentProgressCallback progressCallback);

  /** Copies a host file or folder into the container at the given path; no engine is reached here. */
  default void copyArchiveToContainer(String containerPath, String hostPath) {
  }
}
