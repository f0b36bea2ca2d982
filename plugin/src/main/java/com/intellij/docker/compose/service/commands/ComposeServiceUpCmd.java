/*
 * Starts one Docker Compose service with the compose up command, attaching an override file
 * generated from the inherited settings. The flow matches the run command: validate inputs, pick
 * the first found file as the main configuration, build the service override, write it to a
 * temporary YAML file and pass it after the project files. Unlike run, it leaves the entrypoint
 * alone when none is given, keeps stdin open, and does not save editor documents first. The
 * command's exit code is taken from the chosen service.
 */
package com.intellij.docker.compose.service.commands;

import com.google.common.collect.ImmutableList;
import com.intellij.docker.compose.cli.DockerComposeCliUtil;
import com.intellij.docker.compose.configuration.beans.DockerComposeConfigurationSerializer;
import com.intellij.docker.compose.configuration.beans.common.DockerComposeConfiguration;
import com.intellij.docker.compose.configuration.beans.common.DockerComposeConfigurationBuilder;
import com.intellij.docker.compose.configuration.beans.common.DockerComposeServiceBuilder;
import com.intellij.docker.compose.configuration.util.DockerComposeConfigurationUtil;
import com.intellij.docker.remote.run.runtime.RemoteDockerRuntime;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.process.CapturingProcessHandler;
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

public class ComposeServiceUpCmd extends AbstractServiceCmd<ComposeServiceUpCmd> {

  public ComposeServiceUpCmd(@NotNull RemoteDockerRuntime dockerRuntime) {
    super(dockerRuntime);
  }

  @Override
  public @NotNull CapturingProcessHandler exec() throws IOException, ExecutionException {
    // Both checks throw before any file is located or written.
    if (ContainerUtil.isEmpty(getConfigurationPaths())) {
      throw new IllegalArgumentException("Compose configuration path must be defined");
    }

    if (StringUtil.isEmpty(getServiceName())) {
      throw new IllegalArgumentException("Compose service name must be defined");
    }

    List<Path> paths = DockerComposeConfigurationUtil.findConfigurationFiles(getConfigurationPaths());
    // The first found file is the main configuration; next() relies on findConfigurationFiles
    // returning at least one path.
    Path mainConfigurationPath = paths.iterator().next();

    Set<String> namedVolumes = ServiceCmdExecUtils.collectNamedVolumes(getVolumesBinding());

    DockerComposeConfigurationBuilder<?, ?, ?> configurationBuilder = ServiceCmdExecUtils.createConfigurationBuilder(mainConfigurationPath,
                                                                                                                     namedVolumes);

    // The support check runs only when volumes-from entries were set.
    if (!ArrayUtil.isEmpty(getVolumesFrom())) {
      ServiceCmdExecUtils.assertVolumesFromOptionSupported(configurationBuilder);
    }
    DockerComposeServiceBuilder<?, ?> serviceBuilder = configurationBuilder.addService(getServiceName());

    String[] entrypoint = getEntrypoint();
    // With no entrypoint set, none is written, so the service's own setting applies.
    if (entrypoint != null) {
      serviceBuilder.withEntrypoint(entrypoint);
    }

    // Dollar signs are escaped so compose does not treat them as variables in the override; stdin
    // is kept open on the service.
    serviceBuilder.withCommand(DockerComposeConfigurationUtil.escapeDollarSigns(getCommand()))
      .withWorkingDir(getWorkingDir())
      .withEnvironment(DockerComposeConfigurationUtil.escapeDollarSigns(getEnvironment()))
      .withVolumesFrom(getVolumesFrom())
      .withBindVolumes(getVolumesBinding())
      .withPorts(getPorts())
      .withUser(getUser())
      .withRestartPolicy(getRestartPolicy())
      .withStdinOpen(true);

    // Runs after the service fields are filled, reusing the same bindings.
    ServiceCmdExecUtils.setupSharedVolume(configurationBuilder, serviceBuilder, this, getVolumesBinding());

    DockerComposeConfiguration override = configurationBuilder.build();

    File tempFile = ServiceCmdExecUtils.createTempDockerComposeOverrideYml();
    // Closed in finally so the writer is released even when serialization fails.
    FileWriter output = new FileWriter(tempFile);
    try {
      DockerComposeConfigurationSerializer.newInstance().serialize(output, override);
    } finally {
      output.close();
    }

    // The temporary override is appended last so its values take precedence over the project
    // files.
    ImmutableList.Builder<Path> withTempFile = ImmutableList.builder();
    withTempFile.addAll(paths);
    withTempFile.add(tempFile.toPath());

    // Only the named service is started, and its exit code becomes the exit code of the up
    // process.
    return DockerComposeCliUtil.buildUpCommand(getDockerRuntime())
      .withFiles(withTempFile.build())
      .withServices(getServiceName())
      .withExitCodeFrom(getServiceName())
      .run();
  }

  @Override
  protected @NotNull ComposeServiceUpCmd getThis() {
    return this;
  }
}
