// Stand-in for the Docker client (agent) that talks to the Docker engine: the connection to one engine.
package com.intellij.docker.agent;

import com.intellij.docker.agent.settings.DockerAgentContainerConfig;
import com.intellij.remoteServer.agent.util.CloudAgentLogger;
import com.intellij.remoteServer.util.AgentTaskExecutor;

import java.io.File;
import java.util.Map;

public interface DockerAgent {
  void setLogSettings(Map<String, String> logSettings);

  void connect(DockerAgentConfig config, CloudAgentLogger logger, AgentTaskExecutor taskExecutor);

  void disconnect();

  DockerAgentApplication[] getApplications();

  DockerAgentApplication deploy(String deploymentName, File sourceFile, boolean buildImageOnly, DockerAgentProgressCallback callback);

  DockerAgentContainerConfig parseCliOptions(DockerParseCliConfig config, DockerAgentPathMapper pathMapper);

  OngoingProcess pullImage(DockerAgentRepositoryConfig repositoryConfig, DockerAgentProgressCallback progressCallback);

  void imageRegistryAuth(DockerAgentRegistryAuthConfig authConfig);
}
