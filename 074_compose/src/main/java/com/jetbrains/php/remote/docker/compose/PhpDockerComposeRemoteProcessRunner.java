/*
 * Runs PHP command lines inside a Docker Compose service, either to completion with captured
 * output or as a live Process that a caller wraps in a handler. The start mode (exec, run or up)
 * comes from a registry flag, then the SDK type data, and a subcommand found in the command line's
 * run configuration overrides both. The exec mode reuses a running container: it copies helpers,
 * scratches and extra mappings into it as archives, and it remembers which container IDs already
 * hold helpers in a set shared across calls. The run and up modes instead attach a shared helpers
 * volume and bind-mount those paths. Non-verbose output handlers pass decoded colored chunks
 * through a PhpDockerComposePrefixProcessor built with the service name.
 */
package com.jetbrains.php.remote.docker.compose;

import com.intellij.docker.agent.DockerAgentContainer;
import com.intellij.docker.agent.compose.beans.DockerComposeConfiguration;
import com.intellij.docker.agent.compose.beans.RestartPolicy;
import com.intellij.docker.agent.compose.beans.v2.DockerComposeConfigurationV2;
import com.intellij.docker.compose.cli.DockerComposeCliCmd;
import com.intellij.docker.compose.cli.DockerComposeCliSubCmd;
import com.intellij.docker.compose.cli.DockerComposeCliUtil;
import com.intellij.docker.compose.cli.DockerComposeExecCmd;
import com.intellij.docker.compose.cli.DockerComposeUpCmd;
import com.intellij.docker.compose.configuration.beans.parse.DockerComposeFileConfigurationProvider;
import com.intellij.docker.compose.service.DockerComposeServiceClient;
import com.intellij.docker.compose.service.commands.AbstractServiceCmd;
import com.intellij.docker.compose.service.commands.ComposeServiceExecCmd;
import com.intellij.docker.compose.service.commands.ComposeServiceRunCmd;
import com.intellij.docker.compose.service.commands.ComposeServiceUpCmd;
import com.intellij.docker.remote.DockerComposeContainerUtil;
import com.intellij.docker.remote.DockerComposeCredentialsHolder;
import com.intellij.docker.remote.compose.process.DockerComposeProcessUtil;
import com.intellij.docker.remote.compose.run.configuration.DockerComposeSettings;
import com.intellij.docker.remote.run.common.VolumesBuilder;
import com.intellij.docker.remote.run.runtime.DockerUtil;
import com.intellij.docker.remoteRunRuntime.RemoteDockerRuntime;
import com.intellij.docker.remoteRunRuntime.WrappedInternalServerErrorException;
import com.intellij.docker.utils.DockerUtils;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.AnsiEscapeDecoder;
import com.intellij.execution.process.BaseProcessHandler;
import com.intellij.execution.process.CapturingProcessRunner;
import com.intellij.execution.process.KillableColoredProcessHandler;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.ide.scratch.ScratchFileService;
import com.intellij.ide.scratch.ScratchRootType;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.remote.ColoredRemoteProcessHandler;
import com.intellij.remote.RemoteProcess;
import com.intellij.remoteServer.util.ServerRuntimeException;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.PathMappingSettings.PathMapping;
import com.intellij.util.PathUtil;
import com.intellij.util.SmartList;
import com.intellij.util.text.VersionComparatorUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.remote.PhpRemoteProcessRunner;
import com.jetbrains.php.remote.PhpRemoteTransfer;
import com.jetbrains.php.remote.docker.PhpDockerHelpersManager;
import com.jetbrains.php.remote.docker.PhpDockerProcessUtil;
import com.jetbrains.php.remote.interpreter.PhpRemoteSdkAdditionalData;
import com.jetbrains.php.remote.interpreter.PhpRemoteSdkTypeData;
import com.jetbrains.php.run.PhpExternalExecutionException;
import com.jetbrains.php.tools.quality.QualityToolProcessCreator;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Shared through ourInstance, so the helpers bookkeeping in myContainersWithHelpers is common to
 * every caller that goes through getInstance.
 */
public class PhpDockerComposeRemoteProcessRunner extends PhpRemoteProcessRunner {

  private static final Logger LOG = Logger.getInstance(PhpDockerComposeRemoteProcessRunner.class);

  private static final PhpDockerComposeRemoteProcessRunner ourInstance = new PhpDockerComposeRemoteProcessRunner();

  /**
   * IDs of containers that the exec path has already copied helpers into. Access is guarded by
   * synchronizing on the set itself, and the shown code only ever adds entries.
   */
  private final Set<String> myContainersWithHelpers = new HashSet<>();

  public static @NotNull PhpRemoteProcessRunner getInstance() {
    return ourInstance;
  }

  /**
   * Blocking variant: builds an exec or run command, executes it and waits for the captured
   * output. Unlike buildDockerComposeCommand, it ignores the registry flag and run-configuration
   * subcommands. In exec mode it copies helpers on every call without consulting
   * myContainersWithHelpers.
   */
  @Override
  public @NotNull ProcessOutput getProcessOutput(final @NotNull Project project,
                                                 final @NotNull PhpRemoteSdkAdditionalData sdkData,
                                                 final @NotNull GeneralCommandLine commandLine,
                                                 final @NotNull @NlsContexts.ProgressTitle String title,
                                                 final @Nullable JComponent component) throws ExecutionException, InterruptedException {
    // Credentials are absent when the SDK is not backed by Docker Compose; that case is rejected
    // with a bare IllegalArgumentException.
    DockerComposeCredentialsHolder docker = PhpDockerProcessUtil.tryGetDockerCredentials(sdkData);
    if (docker == null) {
      throw new IllegalArgumentException();
    }

    try {
      RemoteDockerRuntime dockerRuntime;
      BaseProcessHandler<?> processHandler;
      AbstractServiceCmd<?> cmd;

      dockerRuntime = PhpDockerProcessUtil.createDockerRuntime(docker, project);
      DockerComposeServiceClient serviceClient = DockerComposeServiceClient.getInstance(dockerRuntime);
      final PhpRemoteSdkTypeData data = sdkData.getTypeData();
      // Non-null type data is cast to PhpDockerComposeTypeData. Only the EXEC command selects
      // exec; any other command, or null data, selects run.
      cmd = (data != null && ((PhpDockerComposeTypeData) data).getCommand().equals(PhpDockerComposeStartCommand.EXEC))
            ? serviceClient.execServiceCmd()
            : serviceClient.runServiceCmd();


      // overwriteEntrypoint is true here, so the executable becomes the entrypoint and the command
      // holds only the parameters; the exec branch below sets the command again.
      fillSettings(commandLine, docker, cmd, true);

      // The helpers container's shared volume is attached for both modes before the branch.
      cmd.withSharedVolume(PhpDockerHelpersManager.getHelpersContainerSharedVolume(dockerRuntime));

      // A one-off run container is not restarted and is removed when the process exits.
      if (cmd instanceof ComposeServiceRunCmd) {
        processHandler = (BaseProcessHandler<?>)((ComposeServiceRunCmd)cmd)
          .withRestartPolicy(RestartPolicy.noRestart())
          .withRemove(true)
          .execute();
      } else {

        // Exec needs an already running container for the configured service; if none is found, a
        // user-facing execution error is thrown.
        DockerAgentContainer container = DockerComposeContainerUtil.findContainerByServiceName(project, dockerRuntime, docker, true);

        if (container == null) {
          throw new PhpExternalExecutionException(PhpBundle.message("docker.compose.failed.to.start.container"));
        }

        String remotePath = sdkData.getHelpersPath();

        // Helpers are copied before the command starts, so the command can use files under the
        // helpers path.
        copyHelpers(container, remotePath);

        // The whole command line, executable first, becomes the exec command, and -T is passed as
        // a subcommand option.
        processHandler = (BaseProcessHandler<?>)((ComposeServiceExecCmd)cmd)
        .withCommand(
          commandLine
            .getCommandLineList(commandLine.getExePath())
          .toArray(String[]::new)
        ).withSubcommandOptions(Collections.singletonList("-T"))
        .execute();
      }

      // Waits for the process to end and gathers its stdout, stderr and exit code into the
      // returned ProcessOutput.
      return new CapturingProcessRunner(processHandler).runProcess();
    }
    catch (WrappedInternalServerErrorException e) {
      // Docker-side failures are translated into the exception types this method declares.
      throw DockerUtil.propagateInternalServerErrorException(e);
    }
    catch (ServerRuntimeException | IOException e) {
      throw DockerUtil.propagateRemoteSdkException(e);
    }
    catch (UndeclaredThrowableException e) {
      // Unwraps an UndeclaredThrowableException, naming InterruptedException as the cause type of
      // interest, which this method also declares.
      throw DockerUtil.propagateRuntimeExceptionCause(e, InterruptedException.class);
    }
  }

  @Override
  public @Nullable @NlsContexts.TabTitle String getAdditionalCommandTitle(@NotNull GeneralCommandLine commandLine) {
    // Returns the compose command line stored in DockerComposeSettings user data, or null when the
    // command line carries no such settings.
    DockerComposeSettings data = commandLine.getUserData(DockerComposeSettings.KEY);
    if (data == null) return null;
    return data.getCommandLine();
  }

  /**
   * Archives the IDE scratch root into the parent directory of the helpers path inside the
   * container.
   */
  private static void copyScratches(DockerAgentContainer container,
                                    String remotePath) {
    container.copyArchiveToContainer(
      PathUtil.getParentPath(remotePath),
      ScratchFileService.getInstance().getRootPath(ScratchRootType.getInstance())
    );
  }

  /**
   * Stages a copy of the local helpers in a temp directory under the last segment of remotePath,
   * then archives it into remotePath's parent. For example, a remotePath of /opt/helpers stages
   * into tmp/helpers and targets /opt, so the directory name matches remotePath.
   */
  private static void copyHelpers(DockerAgentContainer container,
                                  String remotePath) throws IOException {
    File tempDirectory = FileUtil.createTempDirectory("phpstorm-helpers-docker-compose", "", false);
    try {
      File newHelpersDir = new File(tempDirectory.getPath() + "/" + PathUtil.getFileName(remotePath));

      FileUtil.copyDir(new File(PhpRemoteTransfer.getHelpersRoot().getPath()), newHelpersDir);
      container.copyArchiveToContainer(PathUtil.getParentPath(remotePath), newHelpersDir.getPath());
    }
    finally {
      // The staging directory is deleted in finally, even when copying or archiving throws.
      FileUtil.delete(tempDirectory);
    }
  }

  /**
   * Applies the compose file paths, service name, working directory, command and environment to a
   * service command. With overwriteEntrypoint, an exe of php with parameters [-v] gives entrypoint
   * php and command [-v]. Without it, the command is [php, -v] and the entrypoint is left as is.
   */
  public static void fillSettings(@NotNull GeneralCommandLine commandLine,
                                  @NotNull DockerComposeCredentialsHolder docker,
                                  @NotNull AbstractServiceCmd<?> service,
                                  boolean overwriteEntrypoint) {
    service.withConfigurationPath(docker.getComposeFilePaths());
    service.withServiceName(docker.getComposeServiceName());

    File workingDir = commandLine.getWorkDirectory();
    if (workingDir != null) {
      // The host working directory is converted to Unix form before it is used as the container
      // working directory; when it is null, no working directory is set.
      service.withWorkingDir(DockerUtil.toUnixPath(workingDir.getPath()));
    }


    List<String> params = new ArrayList<>();

    if (overwriteEntrypoint) {
      service.withEntrypoint(commandLine.getExePath());
    }else{
      params.add(commandLine.getExePath());
    }

    params.addAll(commandLine.getParametersList().getList());

    service.withCommand(ArrayUtil.toStringArray(params));
    final Map<String, String> newEnvs = new HashMap<>();
    // The marker is put first, so a JETBRAINS_REMOTE_RUN value in the command line's own
    // environment overrides it.
    newEnvs.put("JETBRAINS_REMOTE_RUN", "1");
    newEnvs.putAll(commandLine.getEnvironment());
    service.withEnvironment(newEnvs);
    // Compose-level environment from the credentials is passed separately from the per-process
    // environment map.
    service.withEnvs(DockerComposeContainerUtil.getEnvs(docker));
  }

  @Override
  public @NotNull Process getRemoteProcess(@NotNull Project project,
                                           @NotNull PhpRemoteSdkAdditionalData sdkData,
                                           @NotNull GeneralCommandLine commandLine,
                                           PathMapping @NotNull ... additionalMappings) throws ExecutionException {

    PhpDockerComposeStartCommand command = getDockerComposeCommand(sdkData);

    // Foreground start: helpers are included and document saving is left at its default.
    return startRemoteProcess(project, sdkData, commandLine, true, command, false, additionalMappings);
  }

  /**
   * Precedence is the registry flag (forcing UP), then the command stored in compose type data,
   * then RUN. buildDockerComposeCommand may still replace the result with the run configuration's
   * subcommand.
   */
  public static @NotNull PhpDockerComposeStartCommand getDockerComposeCommand(@NotNull PhpRemoteSdkAdditionalData sdkData) {
    if (Registry.is("php.use.docker.compose.up")) return PhpDockerComposeStartCommand.UP;
    final PhpRemoteSdkTypeData typeData = sdkData.getTypeData();
    return typeData instanceof PhpDockerComposeTypeData ? ((PhpDockerComposeTypeData)typeData).getCommand()
                                                        : PhpDockerComposeStartCommand.RUN;
  }

  @Override
  public boolean canRunBackgroundProcess(@NotNull Project project, @NotNull PhpRemoteSdkAdditionalData sdkData) {
    // Always false; getRemoteBackgroundProcess below still starts a process, without helpers and
    // without saving all documents.
    return false;
  }

  @Override
  public @NotNull Process getRemoteBackgroundProcess(@NotNull Project project,
                                                     @NotNull PhpRemoteSdkAdditionalData sdkData,
                                                     @NotNull GeneralCommandLine commandLine,
                                                     PathMapping @NotNull ... additionalMappings) throws ExecutionException {
    PhpDockerComposeStartCommand command = getDockerComposeCommand(sdkData);
    return startRemoteProcess(project, sdkData, commandLine, false, command, true, additionalMappings);
  }

  /**
   * Builds and executes the compose command and returns only the Process of the resulting handler.
   * Callers wrap it later through createRemoteProcessHandler.
   */
  private @NotNull Process startRemoteProcess(@NotNull Project project,
                                              @NotNull PhpRemoteSdkAdditionalData sdkData,
                                              @NotNull GeneralCommandLine commandLine,
                                              boolean withHelpers,
                                              @NotNull PhpDockerComposeStartCommand command,
                                              boolean preventSavingAllDocuments,
                                              PathMapping @NotNull ... additionalMappings) throws ExecutionException {
    Process process;

    DockerComposeCredentialsHolder docker = PhpDockerProcessUtil.tryGetDockerCredentials(sdkData);
    if (docker == null) {
      // Same guard as getProcessOutput: non-compose SDK data is rejected.
      throw new IllegalArgumentException();
    }

    try {
      RemoteDockerRuntime runtime = PhpDockerProcessUtil.createDockerRuntime(docker, project);

      AbstractServiceCmd<?> cmd = buildDockerComposeCommand(project, runtime, docker, commandLine, sdkData, withHelpers, command, preventSavingAllDocuments, additionalMappings);

      // The cast assumes execute returns a KillableColoredProcessHandler for exec, run and up
      // commands alike.
      KillableColoredProcessHandler processHandler = (KillableColoredProcessHandler)cmd.execute();

      LOG.debug("Executing: " + processHandler.getCommandLineForLog());

      process = processHandler.getProcess();
    }
    catch (WrappedInternalServerErrorException e) {
      throw DockerUtil.propagateInternalServerErrorException(e);
    }
    catch (IOException | ServerRuntimeException e) {
      throw DockerUtil.propagateRemoteSdkException(e);
    }

    return process;
  }

  /**
   * Chooses exec, run or up after the run-configuration override and configures that command. Exec
   * copies files into the existing container, while run and up bind them as volumes through
   * configureUpOrRunService.
   */
  private @NotNull AbstractServiceCmd<?> buildDockerComposeCommand(@NotNull Project project,
                                                                   @NotNull RemoteDockerRuntime dockerRuntime,
                                                                   @NotNull DockerComposeCredentialsHolder docker,
                                                                   @NotNull GeneralCommandLine commandLine,
                                                                   PhpRemoteSdkAdditionalData sdkData, boolean withHelpers,
                                                                   @NotNull PhpDockerComposeStartCommand command,
                                                                   boolean preventSavingAllDocuments,
                                                                   PathMapping @NotNull [] additionalMappings)
    throws IOException, ServerRuntimeException, ExecutionException {
    // Compose CLI options attached to the command line; their subcommand, if any, decides the
    // final start mode and supplies extra subcommand options.
    DockerComposeCliCmd composeCommandOptions = DockerComposeProcessUtil.getComposeCommandOptions(commandLine);
    DockerComposeCliSubCmd runConfigCmd = composeCommandOptions.getSubCmd();
    command = updateCommandTypeFromRunConfig(command, runConfigCmd);
    if (command == PhpDockerComposeStartCommand.EXEC) {
      DockerAgentContainer container = DockerComposeContainerUtil.findContainerByServiceName(project, dockerRuntime, docker, true);
      if (container == null) {
        throw new PhpExternalExecutionException(PhpBundle.message("docker.compose.failed.to.start.container"));
      }

      ComposeServiceExecCmd cmd = DockerComposeServiceClient.getInstance(dockerRuntime).execServiceCmd();

      // Stays null if reading the version fails, in which case the working-directory setup below
      // is not requested.
      Ref<String> version = new Ref<>(null);
      // The version is read inside a non-blocking read action on a pooled thread; the check below
      // waits for that task to finish before reading the Ref.
      try {
        ApplicationManager.getApplication().executeOnPooledThread(
          () -> ReadAction.nonBlocking(
            () -> version.set(getComposeVersion(ObjectUtils.tryCast(sdkData.connectionCredentials().getCredentials(), DockerComposeCredentialsHolder.class)))
          ).executeSynchronously()).get();
      }
      catch (InterruptedException e) {
        // Restores the interrupt flag before wrapping, so callers up the stack can still see the
        // interrupt.
        Thread.currentThread().interrupt();
        throw new ExecutionException(e);
      }
      catch (java.util.concurrent.ExecutionException e) {
        LOG.warn(e);
      }
      // Compose file version 3.6 or later, for example 3.7, enables working-directory setup; 2.4
      // does not.
      if (VersionComparatorUtil.compare(version.get(), "3.6") >= 0) {
        cmd.withSetupWorkingDirectory(true);
      }

      List<String> subcommand = new SmartList<>();

      // PTY options are added unless the command line is marked NO_PTY; the defaults depend on
      // whether the IDE runs on Windows.
      if (commandLine.getUserData(QualityToolProcessCreator.NO_PTY) == null) {
        cmd.withPtyOptions(DockerComposeCliUtil.defaultPtyOptionsByNoPty(SystemInfo.isWindows));
      }

      subcommand.add("-T");
      // The container's index label defaults to 1. For index 2 the options become -T --index=2,
      // and for index 1 only -T is passed.
      int index = DockerComposeContainerUtil.getContainerIndex(container.getContainerLabels(), 1);
      if (index != 1) {
        subcommand.add("--index=" + index);
      }

      // Options from the run configuration's subcommand are appended after the ones built here.
      fillRunconfigOptions(runConfigCmd, subcommand);

      if (!subcommand.isEmpty()) {
        cmd.withSubcommandOptions(subcommand);
      }

      // overwriteEntrypoint is false for exec, so the executable is placed as the first element of
      // the command.
      fillSettings(commandLine, docker, cmd, false);

      String containerId = container.getContainerId();

      String remotePath = sdkData.getHelpersPath();

      // The check and the add happen under one lock, so two concurrent launches do not both copy.
      // If copyHelpers throws, the ID is not recorded and a later call copies again.
      synchronized (myContainersWithHelpers) {
        if (withHelpers && !myContainersWithHelpers.contains(containerId)) {
          copyHelpers(container, remotePath);

          myContainersWithHelpers.add(containerId);
        }
      }
      // Runs after fillSettings has set the working directory. Scratches are copied only when that
      // directory equals the scratches path and the runtime is not Docker over SSH.
      if (sdkData.getScratchesPath() != null && Objects.equals(cmd.getWorkingDir(), sdkData.getScratchesPath()) &&
          !PhpDockerProcessUtil.isDockerSsh(dockerRuntime)) {
        copyScratches(container, remotePath);
      }
      for (PathMapping mapping : additionalMappings) {
        // Each mapping's local root is archived into the parent directory of the helpers path.
        container.copyArchiveToContainer(PathUtil.getParentPath(remotePath), FileUtil.toSystemDependentName(mapping.getLocalRoot()));
      }

      // Set by the background path so that starting the process does not save open documents.
      if (preventSavingAllDocuments) {
        cmd.withSaveAllDocuments(false);
      }

      return cmd;
    }
    else if (command == PhpDockerComposeStartCommand.RUN) {
      ComposeServiceRunCmd cmd = DockerComposeServiceClient.getInstance(dockerRuntime).runServiceCmd();

      // Entrypoint, environment, the optional helpers volume and bind mounts are applied here;
      // run-specific settings follow.
      configureUpOrRunService(dockerRuntime, docker, commandLine, withHelpers, additionalMappings, cmd, sdkData);

      List<String> subcommand = new SmartList<>();
      fillRunconfigOptions(runConfigCmd, subcommand);

      if (!subcommand.isEmpty()) {
        cmd.withSubcommandOptions(subcommand);
      }

      if (preventSavingAllDocuments) {
        cmd.withSaveAllDocuments(false);
      }

      if (commandLine.getUserData(QualityToolProcessCreator.NO_PTY) == null) {
        cmd.withPtyOptions(DockerComposeCliUtil.defaultPtyOptionsByNoPty(SystemInfo.isWindows));
      }

      // withNoDeps(false) leaves dependent services to be started, and the container is not
      // restarted.
      return cmd.withRestartPolicy(RestartPolicy.noRestart())
        .withNoDeps(false)
        .withRemove(true); // remove the container once the command finishes
    }
    else {
      // Up mode gets the common settings and run-configuration options only: no PTY options, no
      // document-saving flag and no restart or remove settings.
      ComposeServiceUpCmd cmd = DockerComposeServiceClient.getInstance(dockerRuntime).upServicesCmd();

      configureUpOrRunService(dockerRuntime, docker, commandLine, withHelpers, additionalMappings, cmd, sdkData);

      List<String> subcommand = new SmartList<>();
      fillRunconfigOptions(runConfigCmd, subcommand);

      if (!subcommand.isEmpty()) {
        cmd.withSubcommandOptions(subcommand);
      }

      return cmd;
    }
  }

  /**
   * A null run configuration keeps the given command. An up subcommand maps to UP, an exec
   * subcommand to EXEC, and any other subcommand to RUN.
   */
  private static @NotNull PhpDockerComposeStartCommand updateCommandTypeFromRunConfig(@NotNull PhpDockerComposeStartCommand command,
                                                                                     DockerComposeCliSubCmd runConfigCmd) {
    if (runConfigCmd != null) {
      if (runConfigCmd instanceof DockerComposeUpCmd) {
        command = PhpDockerComposeStartCommand.UP;
      }
      else if (runConfigCmd instanceof DockerComposeExecCmd) {
        command = PhpDockerComposeStartCommand.EXEC;
      }
      else {
        command = PhpDockerComposeStartCommand.RUN;
      }
    }
    return command;
  }

  /**
   * Flattens option pairs into the argument list, adding the value only when it is non-null. For
   * example, (--user, www-data) adds two entries and (--rm, null) adds one.
   */
  private static void fillRunconfigOptions(@Nullable DockerComposeCliSubCmd runConfigCmd, List<String> subcommand) {
    if (runConfigCmd == null) return;

    runConfigCmd.getOptions().forEach(option -> {
      subcommand.add(option.getFirst());
      if (option.getSecond() != null) {
        subcommand.add(option.getSecond());
      }
    });
  }

  /**
   * Returns the version only for configurations parsed as V2. A null holder, another configuration
   * type or an IOException while reading the compose files all give null.
   */
  @Nullable
  public static String getComposeVersion(final @Nullable DockerComposeCredentialsHolder dockerComposeCredentialsHolder) {
    if (dockerComposeCredentialsHolder == null) return null;
    try {
      DockerComposeConfiguration configuration = DockerComposeFileConfigurationProvider.getInstance()
        .getConfigFor(DockerUtils.getDockerCloudConfiguration(dockerComposeCredentialsHolder.getAccountName()),
                      dockerComposeCredentialsHolder.getComposeFilePaths());
      if (configuration instanceof DockerComposeConfigurationV2) {
        return ((DockerComposeConfigurationV2)configuration).getVersion();
      }
    }
    catch (IOException ignored) {
    }
    return null;
  }

  /**
   * Shared setup for run and up, which use a fresh container. Helpers come from the shared volume
   * and extra paths are bind-mounted instead of being copied as archives.
   */
  private static void configureUpOrRunService(@NotNull RemoteDockerRuntime dockerRuntime,
                                              @NotNull DockerComposeCredentialsHolder docker,
                                              @NotNull GeneralCommandLine commandLine,
                                              boolean withHelpers,
                                              PathMapping @NotNull [] additionalMappings,
                                              @NotNull AbstractServiceCmd<?> cmd,
                                              PhpRemoteSdkAdditionalData data) throws IOException, ServerRuntimeException {
    // Must run first: it sets the working directory that the scratches check below compares
    // against.
    fillSettings(commandLine, docker, cmd, true);

    if (withHelpers) {
      cmd.withSharedVolume(PhpDockerHelpersManager.getHelpersContainerSharedVolume(dockerRuntime));
    }

    VolumesBuilder volumesBuilder = VolumesBuilder.builder();
    for (PathMapping mapping : additionalMappings) {
      // Each mapping binds its local root, in system-dependent form, at its remote root inside the
      // container.
      volumesBuilder.addBoundVolume(mapping.getRemoteRoot(), FileUtil.toSystemDependentName(mapping.getLocalRoot()));
    }

    if (data.getScratchesPath() != null && Objects.equals(cmd.getWorkingDir(), data.getScratchesPath()) &&
        !PhpDockerProcessUtil.isDockerSsh(dockerRuntime)) {
      volumesBuilder.addBoundVolume(data.getScratchesPath(),
                                    ScratchFileService.getInstance().getRootPath(ScratchRootType.getInstance()));
    }

    // All collected volumes are applied in a single call, so every binding must be added to the
    // builder before this line.
    cmd.withVolumes(volumesBuilder.build());
  }

  @Override
  public @NotNull ProcessHandler createRemoteProcessHandler(@NotNull Process process,
                                                            @NotNull String commandTitle,
                                                            @NotNull Charset charset,
                                                            @NotNull PhpRemoteSdkAdditionalData remoteData,
                                                            final boolean verbose) {
    // Verbose mode keeps the superclass handler; otherwise output goes through the compose prefix
    // processor.
    if (verbose) {
      return super.createRemoteProcessHandler(process, commandTitle, charset, remoteData, true);
    }
    else {
      return createNotVerboseHandler(process, commandTitle, charset, remoteData);
    }
  }

  @Override
  public @NotNull Process startRemoteProcessWithoutHelpers(@NotNull Project project,
                                                           @NotNull PhpRemoteSdkAdditionalData data,
                                                           @NotNull GeneralCommandLine commandLine,
                                                           boolean withPty) throws ExecutionException {
    PhpDockerComposeStartCommand command = getDockerComposeCommand(data);

    // Starts without helpers and without additional mappings; document saving is left enabled.
    return startRemoteProcess(project, data, commandLine, false, command, false);
  }

  private static @NotNull ProcessHandler createNotVerboseHandler(@NotNull Process process,
                                                                 @NotNull String commandTitle,
                                                                 @NotNull Charset charset,
                                                                 @NotNull PhpRemoteSdkAdditionalData remoteData) {
    // Credentials that are not compose credentials yield a null service name for the prefix
    // processor.
    DockerComposeCredentialsHolder credentials = ObjectUtils.tryCast(remoteData.connectionCredentials().getCredentials(), DockerComposeCredentialsHolder.class);
    String composeServiceName = credentials != null ? credentials.getComposeServiceName() : null;
    // The handler class depends on the runtime type of the process: a RemoteProcess uses the
    // remote handler and any other Process uses the killable local one.
    return process instanceof RemoteProcess ?
           new MyColoredRemoteProcessHandler((RemoteProcess)process, commandTitle, charset, composeServiceName) :
           new MyColoredKillableRemoteProcessHandler(process, commandTitle, charset, composeServiceName);
  }

  /**
   * As a ColoredChunksAcceptor, it receives whole decoded chunk lists. Each text piece the
   * processor emits is passed to the superclass's coloredTextAvailable.
   */
  private static class MyColoredRemoteProcessHandler extends ColoredRemoteProcessHandler<RemoteProcess> implements AnsiEscapeDecoder.ColoredChunksAcceptor {
    private final PhpDockerComposePrefixProcessor myProcessor;

    MyColoredRemoteProcessHandler(final @NotNull RemoteProcess process, final String commandLine,
                                          final Charset charset, String composeServiceName) {
      super(process, commandLine, charset);
      myProcessor =
        new PhpDockerComposePrefixProcessor(composeServiceName, (substring, textKey) -> super.coloredTextAvailable(substring, textKey));
    }

    @Override
    public void coloredChunksAvailable(@NotNull List<Pair<String, Key>> chunks) {
      myProcessor.accept(chunks);
    }
  }

  /**
   * Same chunk routing as MyColoredRemoteProcessHandler, for a plain Process that can be killed.
   */
  private static class MyColoredKillableRemoteProcessHandler extends KillableColoredProcessHandler implements AnsiEscapeDecoder.ColoredChunksAcceptor {
    private final PhpDockerComposePrefixProcessor myProcessor;

    MyColoredKillableRemoteProcessHandler(final @NotNull Process process, final String commandLine,
                                                  final Charset charset,
                                                  String composeServiceName) {
      super(process, commandLine, charset);
      myProcessor =
        new PhpDockerComposePrefixProcessor(composeServiceName, (substring, textKey) -> super.coloredTextAvailable(substring, textKey));
    }

    @Override
    public void coloredChunksAvailable(@NotNull List<Pair<String, Key>> chunks) {
      myProcessor.accept(chunks);
    }
  }
}
