/*
 * Connects the remote-server framework to a Docker agent and routes connection, deployment, CLI
 * option parsing, image pulls, registry login and application listing to it. Most operations first
 * submit work to the server task executor, then call the agent through the agent task executor,
 * and report back through callbacks. connect writes any Docker Machine settings into the shared
 * configuration before the agent connects with it. A runtimes cache built from both executors is
 * shared by deploy and getApplications: it holds compose deployments and image-only group runtimes
 * and maps container IDs to names, while a separate list keeps the single-container runtimes that
 * deploy creates.
 */
package com.intellij.docker;

import com.intellij.docker.agent.DockerAgent;
import com.intellij.docker.agent.DockerAgentApplication;
import com.intellij.docker.agent.DockerAgentConfig;
import com.intellij.docker.agent.DockerAgentPathMapper;
import com.intellij.docker.agent.DockerAgentProgressCallback;
import com.intellij.docker.agent.DockerAgentRepositoryConfig;
import com.intellij.docker.agent.DockerParseCliConfig;
import com.intellij.docker.agent.OngoingProcess;
import com.intellij.docker.agent.settings.DockerAgentContainerConfig;
import com.intellij.docker.cli.DockerParseCliCallback;
import com.intellij.docker.deploymentSource.DockerComposeDeploymentSourceType;
import com.intellij.docker.deploymentSource.DockerFileDeploymentSourceType;
import com.intellij.docker.deploymentSource.DockerSingletonDeploymentSourceType;
import com.intellij.docker.machine.DockerConnectionInfo;
import com.intellij.docker.machine.DockerMachine;
import com.intellij.docker.machine.DockerMachineException;
import com.intellij.docker.registry.DockerAgentRepositoryConfigImpl;
import com.intellij.docker.registry.DockerRegistry;
import com.intellij.docker.registry.DockerRepositoryModel;
import com.intellij.docker.registry.RegistryAuthCallback;
import com.intellij.docker.registry.RegistryRuntimeTask;
import com.intellij.docker.runtimes.ComposeDeploymentRuntime;
import com.intellij.docker.runtimes.DockerApplicationRuntime;
import com.intellij.docker.runtimes.DockerDeploymentRuntime;
import com.intellij.docker.runtimes.DockerRuntimesCache;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.remoteServer.agent.util.CloudAgentLogger;
import com.intellij.remoteServer.agent.util.CloudRemoteApplication;
import com.intellij.remoteServer.configuration.deployment.DeploymentSource;
import com.intellij.remoteServer.configuration.deployment.DeploymentSourceType;
import com.intellij.remoteServer.runtime.ServerConnector;
import com.intellij.remoteServer.runtime.ServerTaskExecutor;
import com.intellij.remoteServer.runtime.deployment.DeploymentLogManager;
import com.intellij.remoteServer.runtime.deployment.DeploymentRuntime;
import com.intellij.remoteServer.runtime.deployment.DeploymentTask;
import com.intellij.remoteServer.runtime.deployment.ServerRuntimeInstance;
import com.intellij.remoteServer.util.AgentTaskExecutor;
import com.intellij.remoteServer.util.CallbackWrapper;
import com.intellij.remoteServer.util.CloudApplicationRuntime;
import com.intellij.remoteServer.util.CloudServerRuntimeInstance;
import com.intellij.remoteServer.util.ServerRuntimeException;
import com.intellij.util.ParameterizedRunnable;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DockerServerRuntimeInstance extends CloudServerRuntimeInstance<DockerDeploymentConfiguration, DockerAgent, DockerCloudConfiguration> {
  private static final Logger LOG = Logger.getInstance(DockerServerRuntimeInstance.class);

  /**
   * Passed to the superclass constructor together with the agent interface and the agent
   * implementation class name.
   */
  private static final String SPECIFICS_MODULE_NAME = "intellij.clouds.docker.agent.impl.rt";
  private static final String SPECIFICS_JAR_PATH = "specifics/dockerSpecifics.jar";

  /**
   * Compose deployments are registered here, image-only deployments get their group runtime from
   * here, container names are looked up here, and getApplications rebuilds its structure from the
   * agent's application list.
   */
  private final DockerRuntimesCache myRuntimesCache;
  /**
   * Only deploy changes this list, always inside a task submitted to the server task executor; a
   * new deployment replaces entries that use the same configuration object.
   */
  private final List<DockerDeploymentRuntime> myDeploymentRuntimes = new ArrayList<>();

  public DockerServerRuntimeInstance(@NotNull DockerCloudConfiguration configuration, @NotNull ServerTaskExecutor taskExecutor, @NotNull List<File> libraryFiles) throws Exception {
    super(configuration, taskExecutor, libraryFiles, Collections.emptyList(), SPECIFICS_MODULE_NAME, SPECIFICS_JAR_PATH, DockerAgent.class, "com.intellij.docker.agent.DockerAgentImpl");
    // Created after super returns, because it needs both executors that the superclass supplies.
    myRuntimesCache = new DockerRuntimesCache(getTaskExecutor(), getAgentTaskExecutor());
  }

  /**
   * Hands out the same agent task executor that this class uses for every agent call.
   */
  public AgentTaskExecutor getDockerAgentTaskExecutor() {
    return super.getAgentTaskExecutor();
  }

  @Override
  public void connect(ServerConnector.ConnectionCallback<DockerDeploymentConfiguration> connectionCallback) {
    try {
      // Runs on the calling thread; on a DockerMachineException the error goes to the callback and
      // the agent is never contacted.
      updateDockerConnectionParameters(getConfiguration());
    }
    catch (DockerMachineException ex) {
      connectionCallback.errorOccurred(ex.getMessage());
      return;
    }
    getAgentTaskExecutor().execute(() -> {
      // Log settings are sent to the agent before it connects.
      getAgent().setLogSettings(IntelliJLogSettings.collect());
      // The logger forwards the agent's debug output to this class's LOG, so it shows only when
      // debug logging is on for this class.
      getAgent().connect(getConfiguration(), new CloudAgentLogger() {
        @Override
        public void debugEx(Exception exception) {
          LOG.debug(exception);
        }

        @Override
        public void debug(String message) {
          LOG.debug(message);
        }
      }, getAgentTaskExecutor());
      // The task has no result; the callback's onSuccess alone triggers connected.
      return null;
    }, new CallbackWrapper<Void>() {
      @Override
      public void onSuccess(Void l) {
        connectionCallback.connected(DockerServerRuntimeInstance.this);
      }

      @Override
      public void onError(String errorMessage) {
        connectionCallback.errorOccurred(errorMessage);
      }
    });
  }

  /**
   * With a non-empty machine name, the API URL and certificates path in the configuration are
   * overwritten with the values Docker Machine reports for that machine; with a null or empty name
   * the configuration is left as is. DockerMachineException is unchecked here and is caught by
   * connect.
   */
  private static void updateDockerConnectionParameters(@NotNull DockerCloudConfiguration configuration) {
    String machineName = configuration.getMachine();
    if (StringUtil.isNotEmpty(machineName)) {
      DockerConnectionInfo dockerConnectionInfo =
        DockerMachine.currentDockerMachine().getDockerConnectionInfo(machineName);
      configuration.setApiUrl(dockerConnectionInfo.getApiUrl());
      configuration.setCertificatesPath(dockerConnectionInfo.getCertificatesPath());
    }
  }

  @Override
  public void deploy(@NotNull final DeploymentTask<DockerDeploymentConfiguration> task, @NotNull final DeploymentLogManager logManager,
                     @NotNull final ServerRuntimeInstance.DeploymentOperationCallback callback) {
    // All deploy work runs on the server task executor, and callback is passed to submit as well
    // as to the runtime.
    getTaskExecutor().submit(() -> {
      // forget runtimes of earlier deployments with the same configuration
      for (DockerDeploymentRuntime runtime : new ArrayList<>(myDeploymentRuntimes)) {
        // Compares by identity, so a distinct but equal configuration keeps its runtime; iterating
        // over a copy allows removal inside the loop.
        if (runtime.getConfiguration() == task.getConfiguration()) {
          myDeploymentRuntimes.remove(runtime);
        }
      }

      DeploymentSourceType<?> sourceType = task.getSource().getType();
      // Compose runtimes are tracked only in the cache, under their deployment name, and are never
      // added to myDeploymentRuntimes.
      if (sourceType instanceof DockerComposeDeploymentSourceType) {
        ComposeDeploymentRuntime runtime = new ComposeDeploymentRuntime(
          getAgent(),
          task,
          logManager,
          getTaskExecutor(),
          getAgentTaskExecutor(),
          getConfiguration()
        );
        String deploymentName = getDeploymentName(task.getSource(), task.getConfiguration());
        myRuntimesCache.registerComposeDeployment(deploymentName, runtime);
        runtime.deploy(callback);
      }
      else {
        // True only for a Dockerfile source with build-only set, for example a Dockerfile with
        // isBuildOnly true; any other source type gives false even when build-only is set. The
        // flag picks the group runtime the cache returns.
        boolean isImageNotContainer = sourceType instanceof DockerFileDeploymentSourceType && task.getConfiguration().isBuildOnly();
        DockerDeploymentRuntime runtime = new DockerDeploymentRuntime(
          getAgent(),
          task,
          logManager,
          getTaskExecutor(),
          getAgentTaskExecutor(),
          getConfiguration(),
          myRuntimesCache.getImageNotContainerGroupRuntime(isImageNotContainer)
        ) {
          // The name is looked up in the cache by container ID on each call, so it follows the
          // latest refreshStructure.
          @Override
          public String getContainerName() {
            return myRuntimesCache.findContainerName(getContainerId());
          }
        };
        // Added before deployment starts, so the runtime is tracked even while deploy is still
        // running.
        myDeploymentRuntimes.add(runtime);
        runtime.deploy(callback);
      }
    }, callback);
  }

  /**
   * Disconnects the agent on the task executor.
   */
  public void disconnect() {
    // Returns at once; no outcome is reported to the caller.
    getTaskExecutor().submit(() -> getAgent().disconnect());
  }

  @NotNull
  @Override
  public String getDeploymentName(@NotNull DeploymentSource source, DockerDeploymentConfiguration dockerDeploymentConfiguration) {
    // No runtime exists yet, so the name is built from the source and configuration alone.
    return doGetDeploymentName(null, source, dockerDeploymentConfiguration);
  }

  @NotNull
  @Override
  public String getRuntimeDeploymentName(@NotNull DeploymentRuntime deploymentRuntime, @NotNull DeploymentSource source,
                                         DockerDeploymentConfiguration dockerDeploymentConfiguration) {
    // The cast expects a DockerApplicationRuntime; any other runtime type throws
    // ClassCastException.
    return doGetDeploymentName((DockerApplicationRuntime)deploymentRuntime, source, dockerDeploymentConfiguration);
  }

  /**
   * Singleton source types build the whole name themselves; any other source gives the container
   * name piece, then " Artifact: ", then the source's presentable name, so a piece "web" with a
   * source named "app.war" yields "web Artifact: app.war".
   */
  private static String doGetDeploymentName(@Nullable DockerApplicationRuntime applicationRuntime,
                                            @NotNull DeploymentSource source,
                                            DockerDeploymentConfiguration dockerDeploymentConfiguration) {
    DeploymentSourceType<?> sourceType = source.getType();
    String deploymentId;
    if (sourceType instanceof DockerSingletonDeploymentSourceType) {
      deploymentId = ((DockerSingletonDeploymentSourceType)sourceType).getPresentableDeploymentName(dockerDeploymentConfiguration,
                                                                                                   applicationRuntime);
    }
    else {
      String singletonName = DockerSingletonDeploymentSourceType.getPresentableContainerNamePiece(dockerDeploymentConfiguration,
                                                                                                  applicationRuntime);
      String sourceName = source.getPresentableName();
      deploymentId = singletonName + " Artifact: " + sourceName;
    }
    return deploymentId;
  }

  public void parseCliOptions(DockerParseCliConfig config, DockerAgentPathMapper pathMapper, DockerParseCliCallback callback) {
    // Two hops: the server executor task calls the agent through the agent executor, and the
    // parsed container config or the error message is passed on to callback, which is also given
    // to submit.
    getTaskExecutor().submit(() -> getAgentTaskExecutor().execute(
      () -> getAgent().parseCliOptions(config, pathMapper),
      new CallbackWrapper<DockerAgentContainerConfig>() {
        @Override
        public void onSuccess(DockerAgentContainerConfig containerConfig) {
          callback.succeeded(containerConfig);
        }

        @Override
        public void onError(String errorMessage) {
          callback.errorOccurred(errorMessage);
        }
      }), callback);
  }

  public void pullImage(Project project, DockerRepositoryModel repository, ParameterizedRunnable<String> actionOnSuccess) {
    DockerAgentRepositoryConfig repositoryConfig = new DockerAgentRepositoryConfigImpl(repository);
    // Computed once, then used in the progress title, in the success message and as the argument
    // to actionOnSuccess.
    String imageTag = repositoryConfig.getQualifiedTag();

    // doPerform starts the pull on the agent and returns its OngoingProcess, reporting progress
    // through the given callback; succeeded passes the tag to actionOnSuccess.
    new RegistryRuntimeTask() {
      @Override
      protected OngoingProcess doPerform(DockerAgentProgressCallback progressCallback) {
        return getAgent().pullImage(repositoryConfig, progressCallback);
      }

      @Override
      protected void succeeded() {
        actionOnSuccess.run(imageTag);
      }
    }.performAsyncWithNotification(project, getTaskExecutor(), getAgentTaskExecutor(),
                                   "Pulling " + imageTag, imageTag + " pulled successfully");
  }

  public void imageRegistryAuth(DockerRegistry registry, RegistryAuthCallback callback) {
    getTaskExecutor().submit(() -> {
      try {
        // This form of execute takes no callback and reports failure as a ServerRuntimeException,
        // so succeeded is called only after the agent call has returned, and a failure becomes
        // errorOccurred instead.
        getAgentTaskExecutor().execute(() -> {
          getAgent().imageRegistryAuth(registry.getAuthConfig());
          return null;
        });
        callback.succeeded();
      }
      catch (ServerRuntimeException e) {
        callback.errorOccurred(e.getMessage());
      }
    });
  }

  @Override
  protected List<CloudApplicationRuntime> getApplications() throws ServerRuntimeException {
    // The agent's applications pass through the cache, which yields the application runtimes; the
    // raw cast turns its result into the declared list type.
    return (List)getAgentTaskExecutor().execute(() -> {
      DockerAgentApplication[] applications = getAgent().getApplications();
      // A null result from the agent is treated as no applications, so the cache is refreshed to
      // an empty structure instead of receiving null.
      if (applications == null) {
        applications = new DockerAgentApplication[0];
      }
      return myRuntimesCache.refreshStructure(applications);
    });
  }

  @Override
  protected CloudApplicationRuntime createApplicationRuntime(CloudRemoteApplication application) {
    // getApplications above builds its runtimes through the cache and never calls this method; a
    // direct call always throws.
    throw new UnsupportedOperationException("should not be called, super.getApplications is overridden");
  }
}
