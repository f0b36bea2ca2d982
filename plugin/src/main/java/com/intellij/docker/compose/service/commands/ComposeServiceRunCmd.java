/*
 * Runs one service of a Docker Compose project with the compose run command, configured through
 * this fluent command object. Both exec and execDetached go through the private static exec. It
 * checks the inputs, saves open editor documents, and builds an override configuration for the
 * service from the inherited settings. It then writes that override to a temporary YAML file and
 * appends it after the project's own files. The run-only options (no-deps, remove, name, published
 * ports) go to the CLI builder, not into the override; execDetached also runs the process and
 * returns its output.
 */
package com.intellij.docker.compose.service.commands;

import com.google.common.collect.ImmutableList;
import com.intellij.docker.agent.settings.DockerVolumeBinding;
import com.intellij.docker.compose.cli.DockerComposeCliUtil;
import com.intellij.docker.compose.configuration.beans.DockerComposeConfigurationSerializer;
import com.intellij.docker.compose.configuration.beans.common.DockerComposeConfiguration;
import com.intellij.docker.compose.configuration.beans.common.DockerComposeConfigurationBuilder;
import com.intellij.docker.compose.configuration.beans.common.DockerComposePort;
import com.intellij.docker.compose.configuration.beans.common.DockerComposeServiceBuilder;
import com.intellij.docker.compose.configuration.util.DockerComposeConfigurationUtil;
import com.intellij.docker.remote.run.runtime.RemoteDockerRuntime;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.process.CapturingProcessHandler;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.containers.ContainerUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ComposeServiceRunCmd extends AbstractServiceCmd<ComposeServiceRunCmd> {

  private static final Logger LOG = Logger.getInstance(ComposeServiceRunCmd.class);

  /**
   * Starts as true, so a run skips dependent services unless a caller turns this off; the value is
   * passed to withNoDeps.
   */
  private boolean myNoDeps = true;
  private boolean myRemove = false;
  /**
   * Null is passed unchanged to the CLI builder's withPublishPorts, like the name below is to
   * withContainerName.
   */
  private @Nullable List<DockerComposePort> myPublishPorts;
  private @Nullable String myName;

  public ComposeServiceRunCmd(@NotNull RemoteDockerRuntime dockerRuntime) {
    super(dockerRuntime);
  }

  @Override
  public @NotNull CapturingProcessHandler exec() throws IOException, ExecutionException {
    return exec(this, false);
  }

  /**
   * Blocks until the detached CLI call ends. On success its stdout, trimmed of surrounding
   * whitespace, is returned. On failure checkSuccess reports through LOG and the stderr text
   * becomes the exception message.
   */
  public @NotNull String execDetached() throws IOException, ExecutionException {
    CapturingProcessHandler processHandler = exec(this, true);
    ProcessOutput processOutput = processHandler.runProcess();
    if (processOutput.checkSuccess(LOG)) {
      return processOutput.getStdout().trim();
    }
    throw new ExecutionException(processOutput.getStderr());
  }

  @Override
  protected @NotNull ComposeServiceRunCmd getThis() {
    return this;
  }

  public boolean isNoDeps() {
    return myNoDeps;
  }

  public @NotNull ComposeServiceRunCmd withNoDeps(boolean value) {
    myNoDeps = value;
    return this;
  }

  public boolean isRemove() {
    return myRemove;
  }

  public @NotNull ComposeServiceRunCmd withRemove(boolean remove) {
    myRemove = remove;
    return this;
  }

  public @Nullable List<DockerComposePort> getPublishPorts() {
    return myPublishPorts;
  }

  public @NotNull ComposeServiceRunCmd withPublishPorts(@Nullable List<DockerComposePort> ports) {
    myPublishPorts = ports;
    return this;
  }

  public @Nullable String getName() {
    return myName;
  }

  public @NotNull ComposeServiceRunCmd withName(@Nullable String name) {
    myName = name;
    return this;
  }

  /**
   * The detached flag only changes the CLI option; the override file is built the same way in both
   * modes.
   */
  private static @NotNull CapturingProcessHandler exec(@NotNull ComposeServiceRunCmd cmd, boolean detached) throws IOException, ExecutionException {
    // Both argument checks come before any document is saved or any file is written.
    if (ContainerUtil.isEmpty(cmd.getConfigurationPaths())) {
      throw new IllegalArgumentException("Compose configuration path must be defined");
    }

    if (StringUtil.isEmpty(cmd.getServiceName())) {
      throw new IllegalArgumentException("Compose service name must be defined");
    }

    // must save all docker compose yml documents in editor first
    ApplicationManager.getApplication().invokeAndWait(() ->
                                                        FileDocumentManager.getInstance().saveAllDocuments());

    // The first found file acts as the main configuration that seeds the builder; next() relies on
    // the list being non-empty.
    List<Path> paths = DockerComposeConfigurationUtil.findConfigurationFiles(cmd.getConfigurationPaths());
    Path mainConfigurationPath = paths.iterator().next();

    // Named volumes among the bindings are handed to createConfigurationBuilder together with the
    // main file.
    Set<String> namedVolumes = ServiceCmdExecUtils.collectNamedVolumes(cmd.getVolumesBinding());

    DockerComposeConfigurationBuilder<?, ?, ?> configurationBuilder = ServiceCmdExecUtils.createConfigurationBuilder(mainConfigurationPath,
                                                                                                                     namedVolumes);

    // The support check runs only when volumes-from entries are present, so other runs are
    // unaffected by it.
    if (!ArrayUtil.isEmpty(cmd.getVolumesFrom())) {
      ServiceCmdExecUtils.assertVolumesFromOptionSupported(configurationBuilder);
    }
    DockerComposeServiceBuilder<?, ?> serviceBuilder = configurationBuilder.addService(cmd.getServiceName());

    String[] entrypoint = cmd.getEntrypoint();

    // Unlike the up command, a missing entrypoint is not left to the service's existing setting.
    if (entrypoint != null) {
      serviceBuilder.withEntrypoint(entrypoint);
    }
    else {
      // Clear the container entry point so the command is run directly.
      serviceBuilder.withEntrypointLine("");
    }

    DockerVolumeBinding[] updatedBindings = cmd.getVolumesBinding();
    // Dollar signs in the command and environment are escaped so compose does not interpolate them
    // as variables from the override YAML; the CLI call below still receives the unescaped
    // command.
    serviceBuilder.withCommand(DockerComposeConfigurationUtil.escapeDollarSigns(cmd.getCommand()))
      .withWorkingDir(cmd.getWorkingDir())
      .withEnvironment(DockerComposeConfigurationUtil.escapeDollarSigns(cmd.getEnvironment()))
      .withVolumesFrom(cmd.getVolumesFrom())
      .withBindVolumes(updatedBindings)
      .withPorts(cmd.getPorts())
      .withUser(cmd.getUser())
      .withRestartPolicy(cmd.getRestartPolicy())
    ;

    // Runs after the service fields are set, with the same binding array that was given to
    // withBindVolumes.
    ServiceCmdExecUtils.setupSharedVolume(configurationBuilder, serviceBuilder, cmd, updatedBindings);

    DockerComposeConfiguration override = configurationBuilder.build();

    // The writer is closed in finally so the file handle is released even when serialization
    // throws.
    File tempFile = ServiceCmdExecUtils.createTempDockerComposeOverrideYml();
    FileWriter output = new FileWriter(tempFile);
    try {
      DockerComposeConfigurationSerializer.newInstance().serialize(output, override);
    } finally {
      output.close();
    }

    // The override comes last, so compose merges its settings for the service over those from the
    // project files, which keep their found order.
    ImmutableList<Path> configurationPaths = ImmutableList.<Path>builder().addAll(paths).add(tempFile.toPath()).build();

    return DockerComposeCliUtil.buildRunCommand(cmd.getDockerRuntime())
      .withFiles(configurationPaths)
      .withDetached(detached)
      .withRemove(cmd.isRemove())
      .withNoDeps(cmd.isNoDeps())
      .withContainerName(cmd.getName())
      .withPublishPorts(cmd.getPublishPorts())
      .withService(cmd.getServiceName())
      .withCmd(cmd.getCommand())
      .run();
  }
}
