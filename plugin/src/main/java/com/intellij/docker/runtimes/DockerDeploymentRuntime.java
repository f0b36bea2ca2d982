/*
 * Deploys one run configuration through the Docker agent and ties the result to this node. The
 * source file is resolved from the task's project and the configuration's path. The agent call
 * runs on the agent task executor with a progress callback that only writes to the IDE log. A
 * success stores the agent's application on the node and reports the node to the deployment
 * callback, while a failure reports just the error text.
 */
package com.intellij.docker.runtimes;

import com.intellij.docker.DockerCloudConfiguration;
import com.intellij.docker.DockerDeploymentConfiguration;
import com.intellij.docker.agent.DockerAgent;
import com.intellij.docker.agent.DockerAgentApplication;
import com.intellij.docker.agent.DockerAgentProgressCallback;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.remoteServer.runtime.ServerTaskExecutor;
import com.intellij.remoteServer.runtime.deployment.DeploymentLogManager;
import com.intellij.remoteServer.runtime.deployment.DeploymentTask;
import com.intellij.remoteServer.runtime.deployment.ServerRuntimeInstance;
import com.intellij.remoteServer.util.AgentTaskExecutor;
import com.intellij.remoteServer.util.ServerRuntimeException;

import java.io.File;

import org.jetbrains.annotations.NotNull;

/**
 * A deployment of a Dockerfile or an image: the agent builds and starts it, and the node then
 * stands for the container (or the image, when only built).
 */
public class DockerDeploymentRuntime extends DockerApplicationRuntime {
  private static final Logger LOG = Logger.getInstance(DockerDeploymentRuntime.class);
  private final DockerAgent myAgent;
  /**
   * Supplies both the project and the configuration, which getConfiguration reads from the task on
   * each call.
   */
  private final DeploymentTask<DockerDeploymentConfiguration> myTask;

  public DockerDeploymentRuntime(DockerAgent agent,
                                 DeploymentTask<DockerDeploymentConfiguration> task,
                                 DeploymentLogManager logManager,
                                 ServerTaskExecutor taskExecutor,
                                 AgentTaskExecutor agentTaskExecutor,
                                 DockerCloudConfiguration serverConfiguration,
                                 DockerApplicationRuntime parent) {
    // The node's display name is the task source's presentable name, and the parent places the
    // node under an existing one.
    super(taskExecutor, agentTaskExecutor, task.getSource().getPresentableName(), parent);
    myAgent = agent;
    myTask = task;
  }

  public DockerDeploymentConfiguration getConfiguration() {
    return myTask.getConfiguration();
  }

  public void deploy(ServerRuntimeInstance.DeploymentOperationCallback callback) {
    DockerDeploymentConfiguration configuration = getConfiguration();
    File sourceFile = DockerDeploymentConfiguration.ProjectAwareHelper.getSourceFile(myTask.getProject(), configuration.getSourceFilePath());
    // Steps and successes go to debug level and failures to info level, each prefixed with the
    // application name, so none of them reaches the deployment log.
    DockerAgentProgressCallback progress = new DockerAgentProgressCallback() {
      @Override
      public void step(String message) {
        LOG.debug(getApplicationName() + ": " + message);
      }

      @Override
      public void succeeded(String message) {
        LOG.debug(getApplicationName() + ": " + message);
      }

      @Override
      public void failed(String message) {
        LOG.info(getApplicationName() + ": " + message);
      }
    };
    try {
      // The build-only flag is passed to the agent as it stands, and the agent's failures come
      // back here as ServerRuntimeException.
      DockerAgentApplication application = getAgentTaskExecutor().execute(
        () -> myAgent.deploy(getApplicationName(), sourceFile, configuration.isBuildOnly(), progress));
      // The application is set before succeeded is called, so the runtime handed to the callback
      // already holds it.
      setApplication(application);
      callback.succeeded(this);
    }
    catch (ServerRuntimeException e) {
      // Only the message reaches the callback, and no application is set on the node.
      callback.errorOccurred(e.getMessage());
    }
  }
}
