/*
 * Represents one Docker container or image as a cloud application runtime, holding details copied
 * from a DockerAgentApplication by setApplication. Each action is submitted to the server task
 * executor, which runs the real agent call through the agent task executor. A
 * ServerRuntimeException from that call becomes an error notification instead of reaching the
 * caller. Status-changing actions go through StatusChangingTask, which shows a transition status
 * at once and publishes the resulting status when the agent call ends. setApplication must run
 * before any action, because the actions call methods on the held agent application.
 */
package com.intellij.docker.runtimes;

import com.intellij.docker.DockerCloudType;
import com.intellij.docker.DockerDeploymentStatus;
import com.intellij.docker.agent.DockerAgentApplication;
import com.intellij.docker.agent.DockerAgentProgressCallback;
import com.intellij.docker.agent.DockerAgentRepositoryConfig;
import com.intellij.docker.agent.DockerUtil;
import com.intellij.docker.agent.OngoingProcess;
import com.intellij.docker.agent.settings.DockerAgentContainerConfig;
import com.intellij.docker.registry.DockerAgentRepositoryConfigImpl;
import com.intellij.docker.registry.DockerRepositoryModel;
import com.intellij.docker.registry.RegistryRuntimeTask;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.MessageType;
import com.intellij.pom.Navigatable;
import com.intellij.remoteServer.ServerType;
import com.intellij.remoteServer.agent.util.CloudAgentLoggingHandler;
import com.intellij.remoteServer.runtime.ServerTaskExecutor;
import com.intellij.remoteServer.runtime.deployment.DeploymentStatus;
import com.intellij.remoteServer.util.AgentTaskExecutor;
import com.intellij.remoteServer.util.CloudApplicationRuntime;
import com.intellij.remoteServer.util.ServerRuntimeException;
import com.intellij.util.Consumer;
import com.intellij.util.ParameterizedRunnable;
import com.intellij.util.containers.hash.HashSet;
import com.intellij.util.execution.ParametersListUtil;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DockerApplicationRuntime extends CloudApplicationRuntime {
  private final ServerTaskExecutor myTaskExecutor;
  private final AgentTaskExecutor myAgentTaskExecutor;
  /**
   * Tree parent returned by getParent; DockerRuntimesCache reassigns it through setParent on every
   * refresh.
   */
  private DockerApplicationRuntime myParent;
  /**
   * Target of every action below; null until setApplication has run.
   */
  private DockerAgentApplication myAgentApplication;

  // details
  private String[] myContainerNames;
  private String myImageId;
  private DeploymentStatus myStatus;
  private String myStatusText;

  /**
   * Only filled when the application has no container id, that is, for images.
   */
  private Set<String> myImageRepoTags;
  private String myImageParentId;
  private String myContainerId;

  public DockerApplicationRuntime(ServerTaskExecutor taskExecutor,
                                  AgentTaskExecutor agentTaskExecutor,
                                  String applicationName,
                                  DockerApplicationRuntime parent) {
    super(applicationName);
    myTaskExecutor = taskExecutor;
    myAgentTaskExecutor = agentTaskExecutor;

    myParent = parent;
  }

  protected ServerTaskExecutor getTaskExecutor() {
    return myTaskExecutor;
  }

  protected AgentTaskExecutor getAgentTaskExecutor() {
    return myAgentTaskExecutor;
  }

  protected ServerType<?> getCloudType() {
    return DockerCloudType.getInstance();
  }

  /**
   * Copies the agent's details and derives the status. With a container id, the status text
   * decides: DEPLOYED if DockerUtil classifies it as started, STOPPED if it is classified as
   * stopped, and DEPLOYING for any other text. Without a container id the runtime is an image with
   * status IMAGE.
   */
  void setApplication(DockerAgentApplication agentApplication) {
    myAgentApplication = agentApplication;
    myContainerId = agentApplication.getContainerId();
    myContainerNames = agentApplication.getContainerNames();

    myImageId = agentApplication.getImageId();
    myImageParentId = agentApplication.getImageParentId();

    if (myContainerId != null) {
      myStatusText = agentApplication.getContainerStatus();
      if (DockerUtil.isStartedStatus(myStatusText)) {
        myStatus = DeploymentStatus.DEPLOYED;
      }
      else if (DockerUtil.isStoppedStatus(myStatusText)) {
        myStatus = DockerDeploymentStatus.STOPPED;
      }
      else {
        myStatus = DeploymentStatus.DEPLOYING;
      }
    }
    else {
      myStatus = DockerDeploymentStatus.IMAGE;
      // A fresh set on each call, so tags from an earlier refresh do not linger; duplicate tags in
      // the agent's array collapse to one entry.
      myImageRepoTags = new HashSet<>();
      myImageRepoTags.addAll(Arrays.asList(agentApplication.getImageRepoTags()));
    }
  }

  /**
   * Use for containers
   */
  public String getContainerId() {
    // Null until setApplication has stored an agent application.
    return myAgentApplication != null ? myContainerId : null;
  }

  public String getContainerName() {
    // Sorting makes the choice independent of the agent's array order: for names {"web", "app"} it
    // returns "app". Returns null for a null or empty array.
    return myContainerNames == null || myContainerNames.length == 0 ? null : new TreeSet<>(Arrays.asList(myContainerNames)).first();
  }

  /**
   * Use for images
   */
  public String getImageId() {
    return myImageId;
  }

  public Set<String> getImageRepoTags() {
    return myImageRepoTags;
  }

  public String getImageParentId() {
    return myImageParentId;
  }

  @Nullable
  public String[] getContainerNames() {
    return myContainerNames;
  }

  @Nullable
  public DeploymentStatus getStatus() {
    return myStatus;
  }

  @Nullable
  public String getStatusText() {
    return myStatusText;
  }

  @Nullable
  public Navigatable computeNavigatable(@NotNull Project project) {
    // These runtimes offer no navigation target.
    return null;
  }

  @Nullable
  @Override
  public CloudApplicationRuntime getParent() {
    return myParent;
  }

  public void setParent(DockerApplicationRuntime parent) {
    myParent = parent;
  }

  /**
   * The model shows DEPLOYING "Starting" right away, then DEPLOYED "Started" once the agent call
   * returns.
   */
  public void startContainer() {
    new StatusChangingTask() {
      @Override
      protected void doAgentTask() {
        myAgentApplication.startContainer();
      }
    }.run(DeploymentStatus.DEPLOYING, "Starting", DeploymentStatus.DEPLOYED, "Started");
  }

  /**
   * On success the status becomes STOPPED with no status text.
   */
  public void stopContainer() {
    new StatusChangingTask() {
      @Override
      protected void doAgentTask() {
        myAgentApplication.stopContainer();
      }
    }.run(DeploymentStatus.UNDEPLOYING, "Stopping", DockerDeploymentStatus.STOPPED, null);
  }

  public void deleteContainer() {
    new StatusChangingTask() {
      @Override
      protected void doAgentTask() {
        myAgentApplication.deleteContainer();
      }
    }.run(DeploymentStatus.UNDEPLOYING, "Deleting", DeploymentStatus.NOT_DEPLOYED, "Deleted");
  }

  /**
   * The agent streams the container output into the handler that LoggingTask supplies; onDone is
   * handed on to perform.
   */
  public void showLog(Project project, Runnable onDone) {
    new LoggingTask(this) {
      protected void run(CloudAgentLoggingHandler loggingHandler) {
        myAgentApplication.showLog(loggingHandler);
      }
    }.perform(project, onDone);
  }

  public void inspect2Log(Project project, Runnable onDone) {
    new LoggingTask(this) {
      protected void run(CloudAgentLoggingHandler loggingHandler) {
        myAgentApplication.inspect2log(loggingHandler);
      }
    }.perform(project, onDone);
  }

  /**
   * onInspected runs on the executor thread and only on success; on failure the error is shown and
   * the callback is never called.
   */
  public void inspect(ParameterizedRunnable<DockerAgentContainerConfig> onInspected) {
    getTaskExecutor().submit(() -> {
      try {
        DockerAgentContainerConfig config = getAgentTaskExecutor().execute(() -> myAgentApplication.inspect());
        onInspected.run(config);
      }
      catch (ServerRuntimeException e) {
        getCloudNotifier().showMessage(e.getMessage(), MessageType.ERROR);
      }
    });
  }

  public void showProcesses(Project project, Runnable onDone) {
    new LoggingTask(this) {
      protected void run(CloudAgentLoggingHandler loggingHandler) {
        myAgentApplication.showProcesses(loggingHandler);
      }
    }.perform(project, onDone);
  }

  public void attach(Project project, Runnable onDone) {
    new LoggingTask(this) {
      protected void run(CloudAgentLoggingHandler loggingHandler) {
        myAgentApplication.attach(loggingHandler);
      }
    }.perform(project, onDone);
  }

  /**
   * ParametersListUtil splits the command with quote handling, so "ls -la 'my dir'" becomes the
   * three arguments ls, -la and my dir.
   */
  public void exec(Project project, String command, String logName, Runnable onDone) {
    new LoggingTask(this) {
      protected void run(CloudAgentLoggingHandler loggingHandler) {
        myAgentApplication.exec(loggingHandler, ParametersListUtil.parseToArray(command), logName);
      }
    }.perform(project, onDone);
  }

  public void deleteImage() {
    new StatusChangingTask() {
      @Override
      protected void doAgentTask() {
        myAgentApplication.deleteImage();
      }
    }.run(DeploymentStatus.UNDEPLOYING, "Deleting", DeploymentStatus.NOT_DEPLOYED, "Deleted");
  }

  /**
   * The consumer receives the new container's id only when creation succeeds; on failure it is not
   * called.
   */
  public void createContainer(Consumer<String> containerIdConsumer) {
    getTaskExecutor().submit(() -> {
      try {
        String containerId = getAgentTaskExecutor().execute(() -> myAgentApplication.createContainer());
        containerIdConsumer.consume(containerId);
      }
      catch (ServerRuntimeException e) {
        getCloudNotifier().showMessage(e.getMessage(), MessageType.ERROR);
      }
    });
  }

  /**
   * Undeploying is not offered, so callers must check this before calling undeploy, which always
   * throws.
   */
  public boolean isUndeploySupported() {
    return false;
  }

  public void undeploy(@NotNull UndeploymentTaskCallback callback) {
    throw new UnsupportedOperationException();
  }

  public void pushImage(Project project, DockerRepositoryModel repositoryModel) {
    DockerAgentRepositoryConfig repositoryConfig = new DockerAgentRepositoryConfigImpl(repositoryModel);
    // Computed once, before the task starts, and used in both the progress title and the success
    // message.
    String qualifiedReference = repositoryConfig.getQualifiedTag();

    new RegistryRuntimeTask() {
      @Override
      protected OngoingProcess doPerform(DockerAgentProgressCallback progressCallback) {
        return myAgentApplication.pushImage(repositoryConfig, progressCallback);
      }
    }.performAsyncWithNotification(
      project,
      getTaskExecutor(),
      getAgentTaskExecutor(),
      "Pushing " + qualifiedReference,
      qualifiedReference + " pushed successfully"
    );
  }

  /**
   * onDone runs only after the agent applied the config without error.
   */
  public void updateContainer(DockerAgentContainerConfig config, Runnable onDone) {
    getTaskExecutor().submit(() -> {
      try {
        getAgentTaskExecutor().execute(() -> {
          myAgentApplication.updateContainer(config);
          return null;
        });
        onDone.run();
      }
      catch (ServerRuntimeException e) {
        getCloudNotifier().showMessage(e.getMessage(), MessageType.ERROR);
      }
    });
  }

  /**
   * Wraps one blocking agent call with status bookkeeping. The transition status is set
   * synchronously, the call runs on the executors, and the model is set afterwards to whatever
   * myStatus holds.
   */
  private abstract class StatusChangingTask {
    public void run(DeploymentStatus transitionStatus,
                    String transitionStatusText,
                    DeploymentStatus targetStatus,
                    String targetStatusText) {

      // Set on the calling thread before submitting, so the model shows the action as in progress
      // before the agent responds.
      getDeploymentModel().setStatus(transitionStatus, transitionStatusText);

      getTaskExecutor().submit(() -> {
        try {
          getAgentTaskExecutor().execute(() -> {
            doAgentTask();
            return null;
          });
          // Reached only when the agent call returned normally.
          myStatus = targetStatus;
          myStatusText = targetStatusText;
        }
        catch (ServerRuntimeException e) {
          getCloudNotifier().showMessage(e.getMessage(), MessageType.ERROR);
        }
        finally {
          // Runs on success and on failure. After a failure myStatus and myStatusText keep their
          // previous values, so the model goes back from the transition status to the prior
          // status.
          getDeploymentModel().setStatus(myStatus, myStatusText);
        }
      });
    }

    protected abstract void doAgentTask();
  }
}
