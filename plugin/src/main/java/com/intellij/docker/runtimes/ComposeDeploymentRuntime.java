/*
 * Runs a compose application as a deployment. The constructors resolve the compose files from the
 * deployment configuration, validate them, and use the first file's parent directory as working
 * directory, application id and project name. deploy, undeploy and stopAllServices each build a
 * compose up, down or stop command over the files' paths and hand it to executeCli. executeCli
 * starts the process in that directory with the configuration's environment variables, attaches
 * the main log and returns a future settled by the exit code. deploy and undeploy then report that
 * future's outcome to their callback.
 */
package com.intellij.docker.runtimes;

import com.intellij.docker.DockerCloudConfiguration;
import com.intellij.docker.DockerDeploymentConfiguration;
import com.intellij.docker.agent.DockerAgent;
import com.intellij.docker.compose.cli.AbstractDockerComposeCmdCliBuilder;
import com.intellij.docker.compose.cli.DockerComposeCliUtil;
import com.intellij.docker.compose.cli.DockerComposeDownCliBuilder;
import com.intellij.docker.compose.cli.DockerComposeStopCliBuilder;
import com.intellij.docker.compose.cli.DockerComposeUpCliBuilder;
import com.intellij.docker.deploymentSource.DockerComposeDeploymentSourceType;
import com.intellij.docker.remote.run.runtime.RemoteDockerRuntime;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.ColoredProcessHandler;
import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.remoteServer.runtime.ServerTaskExecutor;
import com.intellij.remoteServer.runtime.deployment.DeploymentLogManager;
import com.intellij.remoteServer.runtime.deployment.DeploymentRuntime;
import com.intellij.remoteServer.runtime.deployment.DeploymentTask;
import com.intellij.remoteServer.runtime.deployment.ServerRuntimeInstance;
import com.intellij.remoteServer.runtime.log.LoggingHandler;
import com.intellij.remoteServer.util.AgentTaskExecutor;
import com.intellij.remoteServer.util.ServerRuntimeException;
import com.intellij.util.ArrayUtil;

import java.io.File;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class ComposeDeploymentRuntime extends ComposeApplicationRuntime {
  @NotNull private final Project myProject;
  @NotNull private final DeploymentTask<DockerDeploymentConfiguration> myTask;
  @NotNull private final DeploymentLogManager myLogManager;
  @NotNull private final DockerCloudConfiguration myServerConfiguration;
  @NotNull private final List<File> myComposeFiles;
  @NotNull private final File myWorkingDirectory;

  public ComposeDeploymentRuntime(DockerAgent agent,
                                  DeploymentTask<DockerDeploymentConfiguration> task,
                                  DeploymentLogManager logManager,
                                  ServerTaskExecutor taskExecutor,
                                  AgentTaskExecutor agentTaskExecutor,
                                  DockerCloudConfiguration serverConfiguration) throws ServerRuntimeException {
    // The file list is the configuration's primary source file followed by its secondary ones,
    // each resolved against the project; the other constructor validates it.
    this(agent, task, logManager, taskExecutor, agentTaskExecutor, serverConfiguration, getComposeFiles(task.getProject(), task.getConfiguration()));
  }

  public ComposeDeploymentRuntime(DockerAgent agent,
                                  DeploymentTask<DockerDeploymentConfiguration> task,
                                  DeploymentLogManager logManager,
                                  ServerTaskExecutor taskExecutor,
                                  AgentTaskExecutor agentTaskExecutor,
                                  DockerCloudConfiguration serverConfiguration,
                                  List<File> composeFiles) throws ServerRuntimeException {
    // computeApplicationId validates the files before the superclass is built, so an empty list or
    // an unreadable file throws ServerRuntimeException and no runtime is created.
    super(taskExecutor, agentTaskExecutor, computeApplicationId(composeFiles));
    myProject = task.getProject();
    myTask = task;
    myLogManager = logManager;
    myServerConfiguration = serverConfiguration;
    myComposeFiles = composeFiles;
    myWorkingDirectory = computeWorkingDir(myComposeFiles);
  }

  @Override
  @NotNull
  public String getComposeProjectName() {
    // Every run of non-alphanumeric characters is removed and the rest lowercased, e.g. directory
    // "My-App_2" becomes "MyApp2" and then "myapp2".
    String projectName = myWorkingDirectory.getName().replaceAll("[^a-zA-Z0-9]+", "");
    return StringUtil.toLowerCase(projectName);
  }

  @Override
  @NotNull
  public List<File> getComposeFiles() {
    // Read-only view, so callers cannot add or remove files from this runtime.
    return Collections.unmodifiableList(myComposeFiles);
  }

  @Override
  @NotNull
  protected RemoteDockerRuntime getRuntimeHelper() throws ServerRuntimeException {
    RemoteDockerRuntime result = RemoteDockerRuntime.create(myServerConfiguration, myProject);
    assert result != null;
    return result;
  }

  /**
   * Entries with blank names are skipped and names and values are trimmed; when two names trim to
   * the same key the later value wins, e.g. "A"=1 then " A "=2 yields A=2.
   */
  private Map<String, String> getTaskEnvVars() {
    return getDeploymentConfiguration()
      .getEnvVars()
      .stream()
      .filter(var -> !StringUtil.isEmptyOrSpaces(var.getName()))
      .collect(Collectors.toMap(var -> StringUtil.trim(var.getName()), var -> StringUtil.trim(var.getValue()), (o, n) -> n));
  }

  @Override
  @NotNull
  public CompletableFuture<Void> executeCli(@NotNull AbstractDockerComposeCmdCliBuilder<?> cliBuilder) {
    CompletableFuture<Void> result = new CompletableFuture<>();
    // Every compose command runs in the first compose file's directory, with the task's variables
    // added to the environment.
    GeneralCommandLine cli = cliBuilder.buildCommandLine().withWorkDirectory(myWorkingDirectory).withEnvironment(getTaskEnvVars());
    try {
      ColoredProcessHandler processHandler = new ColoredProcessHandler(cli);
      // The log handler is attached before startNotify, so it sees the process output from its
      // start.
      myLogManager.getMainLoggingHandler().attachToProcess(processHandler);
      processHandler.addProcessListener(new ProcessAdapter() {
        @Override
        public void processTerminated(@NotNull ProcessEvent event) {
          int exitCode = event.getExitCode();
          // Only the exit code decides the outcome: 0 completes normally, any other code completes
          // exceptionally with a message carrying that code.
          if (exitCode == 0) {
            result.complete(null);
          } else {
            result.completeExceptionally(new CompletionException("`docker-compose` process finished with exit code " + exitCode, null));
          }
        }
      });
      processHandler.startNotify();
    } catch (ExecutionException e) {
      // A process that cannot be started is reported through the returned future instead of being
      // thrown, so callers handle a single failure path.
      result.completeExceptionally(e);
    }
    return result;
  }

  private DockerDeploymentConfiguration getDeploymentConfiguration() {
    return myTask.getConfiguration();
  }

  @NotNull
  private LoggingHandler getMainLoggingHandler() {
    return myLogManager.getMainLoggingHandler();
  }

  /**
   * A ServerRuntimeException while building the command is reported at once; otherwise the
   * callback fires when the compose process ends, passing this runtime on success.
   */
  public void deploy(ServerRuntimeInstance.DeploymentOperationCallback callback) {
    CompletableFuture<?> promise;
    try {
      promise = doDeploy();
    }
    catch (ServerRuntimeException e) {
      callback.errorOccurred(e.getMessage());
      return;
    }

    // The exceptionally stage also catches an exception thrown by callback.succeeded, which is
    // then reported through errorOccurred.
    promise.thenRun(() -> callback.succeeded(this)).exceptionally(e -> {
      callback.errorOccurred(e.getMessage());
      return null;
    });
  }

  @NotNull
  private static List<File> getComposeFiles(@NotNull Project project, @NotNull DockerDeploymentConfiguration configuration) {
    // The primary file goes first so that computeWorkingDir takes its directory.
    List<String> fileList = new LinkedList<>();
    fileList.add(configuration.getSourceFilePath());
    fileList.addAll(configuration.getSecondarySourceFiles());
    // Null paths and paths the helper does not resolve are dropped, so when the primary file is
    // unresolved the first secondary file decides the working directory.
    return fileList.stream()
      .filter(filePath -> filePath != null)
      .map(filePath -> DockerDeploymentConfiguration.ProjectAwareHelper.getSourceFile(project, filePath))
      .filter(composeFile -> composeFile != null)
      .collect(Collectors.toList());
  }

  private static String computeApplicationId(@NotNull List<File> composeFiles) throws ServerRuntimeException {
    // Files in a directory named shop give the id "Docker-compose: shop".
    return "Docker-compose: " + computeWorkingDir(composeFiles).getName();
  }

  private static File computeWorkingDir(@NotNull List<File> composeFiles) throws ServerRuntimeException {
    validateComposeFiles(composeFiles);
    // Only the first file decides the directory; files in other folders are still passed by path,
    // but the process runs beside the first one.
    return composeFiles.get(0).getParentFile();
  }

  private static void validateComposeFiles(@NotNull List<File> files) throws ServerRuntimeException {
    if (files.isEmpty()) {
      throw new ServerRuntimeException("Compose file is not specified");
    }
    // Picks the first entry that is missing or is not a regular file, such as a directory, and
    // names it in the error.
    Optional<File> invalidFile = files.stream().filter((file) -> !file.exists() || !file.isFile()).findFirst();
    if (invalidFile.isPresent()) {
      throw new ServerRuntimeException("Can't read compose file at " + invalidFile.get());
    }
  }

  private CompletableFuture<?> doDeploy() throws ServerRuntimeException {
    // Runs up detached, so the process ends once the containers are started and the returned
    // future can complete; the build is forced only when the source type reports it for this
    // configuration.
    DockerComposeUpCliBuilder cliBuilder =
      DockerComposeCliUtil.buildUpCommand(getRuntimeHelper()).withDetached(true).withForcedBuild(isForcedBuild())
        .withFiles(getComposeFilePaths());
    List<String> services = getDeploymentConfiguration().getServices();
    // With an empty service list no names are passed, so up covers every service in the files.
    if (!services.isEmpty()) {
      cliBuilder = cliBuilder.withServices(ArrayUtil.toStringArray(services));
    }
    return executeCli(cliBuilder);
  }

  private boolean isForcedBuild() {
    return DockerComposeDeploymentSourceType.getInstance().isForceBuild(getDeploymentConfiguration());
  }

  public CompletableFuture<?> down() throws ServerRuntimeException {
    RemoteDockerRuntime helper = getRuntimeHelper();
    // withRemoveOrphans makes down also remove containers of services that are no longer defined
    // in the files.
    DockerComposeDownCliBuilder cliBuilder = DockerComposeCliUtil.buildDownCommand(helper).withFiles(getComposeFilePaths()).withRemoveOrphans();
    return executeCli(cliBuilder);
  }

  public CompletableFuture<?> stopAllServices() throws ServerRuntimeException {
    RemoteDockerRuntime helper = getRuntimeHelper();
    // The stopped services are the service runtimes the parent class currently holds, so a service
    // without a runtime is not named.
    String[] allServices = getServiceRuntimes().stream().map(ComposeServiceRuntime::getServiceName).toArray(String[]::new);
    DockerComposeStopCliBuilder cliBuilder = DockerComposeCliUtil.buildStopCommand(helper).withFiles(getComposeFilePaths()).withServices(
      allServices);
    return executeCli(cliBuilder);
  }

  @Override
  public boolean isUndeploySupported() {
    return true;
  }

  @Override
  public void undeploy(@NotNull DeploymentRuntime.UndeploymentTaskCallback callback) {
    CompletableFuture<?> downPromise;
    try {
      downPromise = down();
    }
    catch (ServerRuntimeException e) {
      callback.errorOccurred(e.getMessage());
      return;
    }
    // The callback receives the outcome of down the same way deploy reports up; an exception
    // thrown by succeeded also ends in errorOccurred.
    downPromise.thenRun(() -> callback.succeeded()).exceptionally(e -> {
      callback.errorOccurred(e.getMessage());
      return null;
    });
  }
}
