/*
 * Starts PHP interpreter commands inside a docker-compose service for remote PHP interpreters,
 * using one of three compose commands: run, up or exec. Each entry point gets the compose
 * credentials from the SDK data, builds a Docker runtime, and sets up a service command;
 * fillSettings copies the command line, working directory and environment into that command. For
 * exec, the helpers are copied into the running container once per container id, and the set of
 * those ids is shared by all calls on the same runner object. For run and up, the helpers arrive
 * through a shared volume, and extra path mappings become bind mounts. The output handlers pass
 * compose output chunks through a PhpDockerComposePrefixProcessor before they are shown.
 */
package com.jetbrains.php.remote.docker.compose;

import com.intellij.docker.agent.DockerAgentApplication;
import com.intellij.docker.compose.configuration.beans.common.RestartPolicy;
import com.intellij.docker.compose.service.DockerComposeServiceClient;
import com.intellij.docker.compose.service.commands.AbstractServiceCmd;
import com.intellij.docker.compose.service.commands.ComposeServiceExecCmd;
import com.intellij.docker.compose.service.commands.ComposeServiceRunCmd;
import com.intellij.docker.compose.service.commands.ComposeServiceUpCmd;
import com.intellij.docker.remote.DockerComposeContainerUtil;
import com.intellij.docker.remote.DockerComposeCredentialsHolder;
import com.intellij.docker.remote.run.common.VolumesBuilder;
import com.intellij.docker.remote.run.runtime.DockerUtil;
import com.intellij.docker.remote.run.runtime.RemoteDockerRuntime;
import com.intellij.docker.remote.run.runtime.WrappedInternalServerErrorException;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.AnsiEscapeDecoder;
import com.intellij.execution.process.BaseProcessHandler;
import com.intellij.execution.process.CapturingProcessRunner;
import com.intellij.execution.process.KillableColoredProcessHandler;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.remote.ColoredRemoteProcessHandler;
import com.intellij.remote.RemoteProcess;
import com.intellij.remoteServer.util.ServerRuntimeException;
import com.intellij.util.ArrayUtil;
import com.intellij.util.PathMappingSettings.PathMapping;
import com.intellij.util.PathUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.remote.PhpRemoteProcessRunner;
import com.jetbrains.php.remote.PhpRemoteScriptRunner;
import com.jetbrains.php.remote.PhpRemoteTransfer;
import com.jetbrains.php.remote.docker.PhpDockerHelpersManager;
import com.jetbrains.php.remote.docker.PhpDockerProcessUtil;
import com.jetbrains.php.remote.interpreter.PhpRemoteSdkAdditionalData;
import com.jetbrains.php.remote.interpreter.PhpRemoteSdkTypeData;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.intellij.util.ObjectUtils.tryCast;
import static com.jetbrains.php.remote.docker.compose.PhpDockerComposeStartCommand.*;

public class PhpDockerComposeRemoteProcessRunner extends PhpRemoteProcessRunner implements PhpRemoteScriptRunner {
  private static final Logger LOG = Logger.getInstance(PhpDockerComposeRemoteProcessRunner.class);

  private static final PhpDockerComposeRemoteProcessRunner ourInstance = new PhpDockerComposeRemoteProcessRunner();

  /**
   * Ids of containers that have already received a copy of the helpers on the exec path. It is
   * read and updated only inside a synchronized block on itself, because several runs can start at
   * the same time. Entries are never removed, so a recreated container that keeps its id is not
   * sent the helpers again.
   */
  private final Set<String> myContainersWithHelpers = new HashSet<>();

  @NotNull
  public static PhpRemoteProcessRunner getInstance() {
    return ourInstance;
  }

  /**
   * Runs the command to completion and returns what it captured. It uses a one-off "run" container
   * whose entrypoint is replaced by the executable, and the helpers volume is always mounted. The
   * container has no restart policy and is removed afterwards. Missing compose credentials are
   * rejected with IllegalArgumentException before anything starts.
   */
  @NotNull
  @Override
  public ProcessOutput getProcessOutput(@NotNull Project project,
                                        @NotNull PhpRemoteSdkAdditionalData sdkData,
                                        @NotNull GeneralCommandLine commandLine,
                                        @NotNull String title,
                                        @Nullable JComponent parent) throws ExecutionException, InterruptedException {
    DockerComposeCredentialsHolder docker = PhpDockerProcessUtil.tryGetDockerCredentials(sdkData);
    if (docker == null) throw new IllegalArgumentException();
    try {
      RemoteDockerRuntime dockerRuntime = PhpDockerProcessUtil.createDockerRuntime(docker, project);
      ComposeServiceRunCmd cmd = DockerComposeServiceClient.getInstance(dockerRuntime).runServiceCmd();
      fillSettings(commandLine, docker, cmd, true);
      cmd.withSharedVolume(PhpDockerHelpersManager.getHelpersContainerSharedVolume(dockerRuntime));
      BaseProcessHandler processHandler = cmd.withRestartPolicy(RestartPolicy.noRestart()).withRemove(true).execute();
      return new CapturingProcessRunner(processHandler).runProcess();
    }
    catch (WrappedInternalServerErrorException e) {
      // Docker and IO failures are turned into the exception types that DockerUtil produces for
      // remote SDKs, so callers see one consistent kind of error.
      throw DockerUtil.propagateInternalServerErrorException(e);
    }
    catch (ServerRuntimeException | IOException e) {
      throw DockerUtil.propagateRemoteSdkException(e);
    }
    catch (UndeclaredThrowableException e) {
      // Hands an UndeclaredThrowableException to DockerUtil with InterruptedException as the cause
      // type of interest, and throws what comes back.
      throw (UndeclaredThrowableException)DockerUtil.propagateRuntimeExceptionCause(e, InterruptedException.class);
    }
  }

  /**
   * Copies a local command line onto a compose service command. With overwriteEntrypoint, the
   * executable becomes the container entrypoint and only the parameters form the command. Without
   * it, the executable is the first element of the command. For example, exe "/usr/bin/php" with
   * parameters ["-v"] gives entrypoint "/usr/bin/php" and command ["-v"], or command
   * ["/usr/bin/php", "-v"].
   */
  public static void fillSettings(@NotNull GeneralCommandLine commandLine,
                                  @NotNull DockerComposeCredentialsHolder docker,
                                  @NotNull AbstractServiceCmd<?> service,
                                  boolean overwriteEntrypoint) {
    service.withConfigurationPath(docker.getComposeFilePaths());
    service.withServiceName(docker.getComposeServiceName());
    File workingDir = commandLine.getWorkDirectory();
    if (workingDir != null) {
      // The working directory is used inside a Linux container, so a Windows-style path is
      // converted to Unix form first.
      service.withWorkingDir(DockerUtil.toUnixPath(workingDir.getPath()));
    }
    List<String> params = new ArrayList<>();
    // Exec cannot replace an entrypoint, so exec callers pass false and the executable is kept in
    // the command itself.
    if (overwriteEntrypoint) {
      service.withEntrypoint(commandLine.getExePath());
    }
    else {
      params.add(commandLine.getExePath());
    }
    // The arguments go as they are: the service commands escape "$" where they write the command into a compose file,
    // which docker-compose reads with variable references, and pass it unescaped on the command line.
    params.addAll(commandLine.getParametersList().getList());
    service.withCommand(ArrayUtil.toStringArray(params));
    Map<String, String> newEnvs = new HashMap<>();
    // The marker is put in first and the command line's own environment is added after it, so a
    // JETBRAINS_REMOTE_RUN value in the command line overrides "1".
    newEnvs.put("JETBRAINS_REMOTE_RUN", "1");
    newEnvs.putAll(commandLine.getEnvironment());
    service.withEnvironment(newEnvs);
    // The extra variables from the compose credentials are passed through withEnvs, which is a
    // separate channel from the process environment set just above.
    service.withEnvs(DockerComposeContainerUtil.getEnvs(docker));
  }

  /**
   * Starts an interactive process with the helpers available, using whichever compose command the
   * SDK configuration or the registry selects.
   */
  @NotNull
  @Override
  public Process getRemoteProcess(@NotNull Project project,
                                  @NotNull PhpRemoteSdkAdditionalData sdkData,
                                  @NotNull GeneralCommandLine commandLine,
                                  PathMapping @NotNull ... additionalMappings) throws ExecutionException {
    PhpDockerComposeStartCommand command = getDockerComposeCommand(sdkData);
    return startRemoteProcess(project, sdkData, commandLine, true, command, additionalMappings);
  }

  /**
   * The registry flag takes priority and forces "up" for every interpreter. Otherwise the command
   * comes from the compose type data, or is RUN when the type data is of another kind.
   */
  @NotNull
  public static PhpDockerComposeStartCommand getDockerComposeCommand(@NotNull PhpRemoteSdkAdditionalData sdkData) {
    if (Registry.is("php.use.docker.compose.up")) {
      return PhpDockerComposeStartCommand.UP;
    }
    PhpRemoteSdkTypeData typeData = sdkData.getTypeData();
    return typeData instanceof PhpDockerComposeTypeData ? ((PhpDockerComposeTypeData)typeData).getCommand() : RUN;
  }

  /**
   * Background processes are reported as unsupported for docker-compose interpreters.
   */
  @Override
  public boolean canRunBackgroundProcess(@NotNull Project project, @NotNull PhpRemoteSdkAdditionalData sdkData) {
    return false;
  }

  @NotNull
  @Override
  public Process getRemoteBackgroundProcess(@NotNull Project project,
                                            @NotNull PhpRemoteSdkAdditionalData sdkData,
                                            @NotNull GeneralCommandLine commandLine,
                                            PathMapping @NotNull ... additionalMappings) throws ExecutionException {
    // Always uses "up" without helpers, whatever command the SDK is configured with.
    return startRemoteProcess(project, sdkData, commandLine, false, UP, additionalMappings);
  }

  /**
   * Builds and executes the chosen compose command and returns the underlying process of its
   * KillableColoredProcessHandler. Callers wrap that process in a handler of their own, such as
   * the one from createRemoteProcessHandler.
   */
  @NotNull
  private Process startRemoteProcess(@NotNull Project project,
                                     @NotNull PhpRemoteSdkAdditionalData sdkData,
                                     @NotNull GeneralCommandLine commandLine,
                                     boolean withHelpers,
                                     @NotNull PhpDockerComposeStartCommand command,
                                     PathMapping @NotNull ... additionalMappings) throws ExecutionException {
    DockerComposeCredentialsHolder docker = PhpDockerProcessUtil.tryGetDockerCredentials(sdkData);
    if (docker == null) throw new IllegalArgumentException();
    try {
      RemoteDockerRuntime runtime = PhpDockerProcessUtil.createDockerRuntime(docker, project);
      AbstractServiceCmd<?> cmd = buildDockerComposeCommand(project, runtime, docker, commandLine, sdkData, withHelpers, command, additionalMappings);
      KillableColoredProcessHandler processHandler = cmd.execute();
      LOG.debug("Executing: " + processHandler.getCommandLine());
      return processHandler.getProcess();
    }
    catch (WrappedInternalServerErrorException e) {
      throw DockerUtil.propagateInternalServerErrorException(e);
    }
    catch (IOException | ServerRuntimeException e) {
      throw DockerUtil.propagateRemoteSdkException(e);
    }
  }

  /**
   * Chooses how the command is set up from the start command. EXEC needs an existing container of
   * the service and copies files into it. RUN and UP start containers, mounting the helpers and
   * the path mappings as volumes. Any value other than EXEC or RUN is treated as UP.
   */
  @NotNull
  private AbstractServiceCmd<?> buildDockerComposeCommand(@NotNull Project project,
                                                          @NotNull RemoteDockerRuntime dockerRuntime,
                                                          @NotNull DockerComposeCredentialsHolder docker,
                                                          @NotNull GeneralCommandLine commandLine,
                                                          PhpRemoteSdkAdditionalData sdkData,
                                                          boolean withHelpers,
                                                          @NotNull PhpDockerComposeStartCommand command,
                                                          PathMapping @NotNull [] additionalMappings)
    throws IOException, ServerRuntimeException, ExecutionException {
    if (command == EXEC) {
      // Exec only works against a container that already exists. If the lookup finds none, the
      // user is told to start the service by hand.
      DockerAgentApplication container = DockerComposeContainerUtil.findContainerByServiceName(project, dockerRuntime, docker, true);
      if (container == null) {
        throw new IllegalArgumentException("Failed to start docker-compose service, try to start it in command line and restart run-configuration");
      }

      ComposeServiceExecCmd cmd = DockerComposeServiceClient.getInstance(dockerRuntime).execServiceCmd();
      List<String> subcommand = ContainerUtil.newSmartList();
      // On Windows, a pseudo-terminal is disabled both through the command's option and through
      // the "-T" subcommand flag.
      if (SystemInfo.isWindows) {
        cmd.withNoPty(true);
        subcommand.add("-T");
      }
      // The label-derived index defaults to 1 and is passed only when it differs. For example, if
      // the labels give 2, "--index=2" is added so exec targets that replica. Subcommand options
      // are set only when at least one flag was collected.
      int containerNumber = DockerComposeContainerUtil.getContainerIndex(container.getContainerLabels(), 1);
      if (containerNumber != 1) {
        subcommand.add("--index=" + containerNumber);
      }
      if (!subcommand.isEmpty()) {
        cmd.withSubcommandOptions(subcommand);
      }
      fillSettings(commandLine, docker, cmd, false);

      String containerId = container.getContainerId();
      // The check and the add are made under the set's lock, so two concurrent runs cannot both
      // copy the helpers into the same container.
      synchronized (myContainersWithHelpers) {
        if (withHelpers && !myContainersWithHelpers.contains(containerId)) {
          // The helpers are copied into a temporary directory named after the last segment of the
          // remote helpers path, and that directory is then archived into the parent of the remote
          // path. As a result they land exactly at the remote helpers path. For example,
          // "/opt/helpers" gives tmp/helpers, which is copied into "/opt".
          String remotePath = sdkData.getHelpersPath();
          File tempDirectory = FileUtil.createTempDirectory("phpstorm-helpers-docker-compose", "", false);
          try {
            File newHelpersDir = new File(tempDirectory.getPath() + "/" + PathUtil.getFileName(remotePath));
            FileUtil.copyDir(new File(PhpRemoteTransfer.getHelpersRoot().getPath()), newHelpersDir);
            container.copyArchiveToContainer(PathUtil.getParentPath(remotePath), newHelpersDir.getPath());
          }
          finally {
            // The temporary copy is deleted even if the transfer fails. In that case the exception
            // skips the add below, so the next run tries again.
            FileUtil.delete(tempDirectory);
          }
          myContainersWithHelpers.add(containerId);
        }
      }
      // A running container cannot gain new bind mounts, so on each exec the additional mapped
      // directories are copied in as archives.
      for (PathMapping mapping : additionalMappings) {
        container.copyArchiveToContainer(mapping.getRemoteRoot(), FileUtil.toSystemDependentName(mapping.getLocalRoot()));
      }
      return cmd;
    }
    else if (command == RUN) {
      ComposeServiceRunCmd cmd = DockerComposeServiceClient.getInstance(dockerRuntime).runServiceCmd();
      configureUpOrRunService(dockerRuntime, docker, commandLine, withHelpers, additionalMappings, cmd);
      // A one-off run container is given no restart policy, is removed when it exits, and has
      // withNoDeps(false) set.
      cmd.withRestartPolicy(RestartPolicy.noRestart()).withNoDeps(false).withRemove(true);
      return cmd;
    }
    else {
      ComposeServiceUpCmd cmd = DockerComposeServiceClient.getInstance(dockerRuntime).upServicesCmd();
      configureUpOrRunService(dockerRuntime, docker, commandLine, withHelpers, additionalMappings, cmd);
      return cmd;
    }
  }

  /**
   * Shared setup for the run and up commands. It fills in the command with the entrypoint
   * replaced, mounts the helpers volume only when helpers are wanted, and turns each additional
   * mapping into a bind volume from the local root to the remote root. withVolumes is called even
   * when there are no mappings.
   */
  private static void configureUpOrRunService(@NotNull RemoteDockerRuntime dockerRuntime,
                                              @NotNull DockerComposeCredentialsHolder docker,
                                              @NotNull GeneralCommandLine commandLine,
                                              boolean withHelpers,
                                              PathMapping @NotNull [] additionalMappings,
                                              @NotNull AbstractServiceCmd<?> cmd) throws IOException, ServerRuntimeException {
    fillSettings(commandLine, docker, cmd, true);
    if (withHelpers) {
      cmd.withSharedVolume(PhpDockerHelpersManager.getHelpersContainerSharedVolume(dockerRuntime));
    }
    VolumesBuilder volumesBuilder = VolumesBuilder.builder();
    for (PathMapping mapping : additionalMappings) {
      volumesBuilder.addBoundVolume(mapping.getRemoteRoot(), FileUtil.toSystemDependentName(mapping.getLocalRoot()));
    }
    cmd.withVolumes(volumesBuilder.build());
  }

  /**
   * With echo turned off, the output goes through the compose prefix handling below. With echo on,
   * the base runner's handler is used.
   */
  @NotNull
  @Override
  public ProcessHandler createRemoteProcessHandler(@NotNull Process process,
                                                   @NotNull String commandTitle,
                                                   @NotNull Charset charset,
                                                   @NotNull PhpRemoteSdkAdditionalData remoteData,
                                                   boolean addEcho) {
    if (!addEcho) {
      return createNotVerboseHandler(process, commandTitle, charset, remoteData);
    }
    return super.createRemoteProcessHandler(process, commandTitle, charset, remoteData, true);
  }

  /**
   * Same as getRemoteProcess, but without the helpers and without any additional path mappings.
   */
  @NotNull
  public Process startRemoteProcessWithoutHelpers(@NotNull Project project,
                                                  @NotNull PhpRemoteSdkAdditionalData data,
                                                  @NotNull GeneralCommandLine commandLine) throws ExecutionException {
    PhpDockerComposeStartCommand command = getDockerComposeCommand(data);
    return startRemoteProcess(project, data, commandLine, false, command);
  }

  /**
   * The service name given to the prefix processor is null when the SDK credentials are not
   * docker-compose ones. A RemoteProcess gets the remote handler, and any other process gets the
   * killable local handler.
   */
  @NotNull
  private static ProcessHandler createNotVerboseHandler(@NotNull Process process,
                                                        @NotNull String commandTitle,
                                                        @NotNull Charset charset,
                                                        @NotNull PhpRemoteSdkAdditionalData remoteData) {
    DockerComposeCredentialsHolder credentials = tryCast(remoteData.connectionCredentials().getCredentials(), DockerComposeCredentialsHolder.class);
    String composeServiceName = credentials != null ? credentials.getComposeServiceName() : null;
    return process instanceof RemoteProcess
           ? new MyColoredRemoteProcessHandler((RemoteProcess)process, commandTitle, charset, composeServiceName)
           : new MyColoredKillableRemoteProcessHandler(process, commandTitle, charset, composeServiceName);
  }

  /**
   * Handler for RemoteProcess output. Because it implements ColoredChunksAcceptor, decoded output
   * arrives as lists of text chunks, which go to the prefix processor. The processor then passes
   * text on to the inherited coloredTextAvailable.
   */
  private static class MyColoredRemoteProcessHandler extends ColoredRemoteProcessHandler<RemoteProcess>
    implements AnsiEscapeDecoder.ColoredChunksAcceptor {
    private final PhpDockerComposePrefixProcessor myProcessor;

    MyColoredRemoteProcessHandler(@NotNull RemoteProcess process, String commandLine, Charset charset, String composeServiceName) {
      super(process, commandLine, charset);
      // The lambda calls super.coloredTextAvailable, so text the processor forwards is not sent
      // back into this handler's own chunk path.
      myProcessor = new PhpDockerComposePrefixProcessor(composeServiceName,
                                                   (text, attributes) -> super.coloredTextAvailable(text, attributes));
    }


    @Override
    public void coloredChunksAvailable(@NotNull List<Pair<String, Key>> chunks) {
      myProcessor.accept(chunks);
    }
  }

  /**
   * Same chunk routing as MyColoredRemoteProcessHandler, for processes that are not RemoteProcess
   * instances. It is built on the killable colored handler so those processes can still be
   * terminated.
   */
  private static class MyColoredKillableRemoteProcessHandler extends KillableColoredProcessHandler
    implements AnsiEscapeDecoder.ColoredChunksAcceptor {
    private final PhpDockerComposePrefixProcessor myProcessor;

    MyColoredKillableRemoteProcessHandler(@NotNull Process process, String commandLine, Charset charset, String composeServiceName) {
      super(process, commandLine, charset);
      myProcessor = new PhpDockerComposePrefixProcessor(composeServiceName,
                                                   (text, attributes) -> super.coloredTextAvailable(text, attributes));
    }


    /**
     * Every decoded chunk list goes to the prefix processor, which forwards text through the
     * lambda set up in the constructor.
     */
    @Override
    public void coloredChunksAvailable(@NotNull List<Pair<String, Key>> chunks) {
      myProcessor.accept(chunks);
    }

  }
}
