/*
 * Builds a docker-compose exec command line for one service from the settings held by
 * AbstractServiceCmd. It checks that files and a service are given, then resolves each path to a
 * compose file. Arguments go in the order compose expects: global -f options first, then the
 * subcommand and its options, then the service and its command.
 */
package com.intellij.docker.compose.service.commands;

import com.intellij.docker.DockerCloudConfiguration;
import com.intellij.docker.compose.configuration.util.DockerComposeConfigurationUtil;
import com.intellij.docker.remote.run.runtime.RemoteDockerRuntime;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.configurations.PtyCommandLine;
import com.intellij.execution.process.CapturingProcessHandler;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.containers.ContainerUtil;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * "docker-compose exec": runs the command in the service's container that is already running, so
 * no override file is written; the options given before the service name come first.
 */
public class ComposeServiceExecCmd extends AbstractServiceCmd<ComposeServiceExecCmd> {
  private boolean myNoPty;
  private @Nullable List<String> mySubcommandOptions;

  public ComposeServiceExecCmd(@NotNull RemoteDockerRuntime dockerRuntime) {
    super(dockerRuntime);
  }

  public @NotNull ComposeServiceExecCmd withNoPty(boolean noPty) {
    myNoPty = noPty;
    return this;
  }

  public @NotNull ComposeServiceExecCmd withSubcommandOptions(@Nullable List<String> options) {
    mySubcommandOptions = options;
    return this;
  }

  @Override
  public @NotNull CapturingProcessHandler exec() throws IOException, ExecutionException {
    // Both checks run before any file lookup, so a missing setting fails with
    // IllegalArgumentException rather than FileNotFoundException.
    if (ContainerUtil.isEmpty(getConfigurationPaths())) {
      throw new IllegalArgumentException("Compose configuration path must be defined");
    }
    if (StringUtil.isEmpty(getServiceName())) {
      throw new IllegalArgumentException("Compose service name must be defined");
    }
    // The runtime's configuration supplies both the docker-compose executable path and the API
    // URL.
    DockerCloudConfiguration configuration = getDockerRuntime().getConfiguration();
    // Without a pseudo-terminal unless asked for one.
    GeneralCommandLine commandLine = (myNoPty ? new GeneralCommandLine() : new PtyCommandLine()).withExePath(configuration.getDockerComposePath());
    // Files keep the caller's order, with one -f each. A path with no compose file aborts with
    // FileNotFoundException before the handler is made.
    for (Path path : DockerComposeConfigurationUtil.findConfigurationFiles(getConfigurationPaths())) {
      commandLine.addParameters("-f", path.toString());
    }
    commandLine.addParameter("exec");
    // "-T" is given through the subcommand options, which the caller adds together with no-pty.
    if (mySubcommandOptions != null) commandLine.addParameters(mySubcommandOptions);
    if (getWorkingDir() != null) commandLine.addParameters("-w", getWorkingDir());
    Map<String, String> environment = getEnvironment();
    if (environment != null) {
      environment.forEach((name, value) -> commandLine.addParameters("-e", name + "=" + value));
    }
    commandLine.addParameter(getServiceName());
    // For example, one folder, options [-T], working dir /app, environment A=1, service web and
    // command [ls] give docker-compose -f folder/docker-compose.yml exec -T -w /app -e A=1 web ls.
    if (getCommand() != null) commandLine.addParameters(getCommand());
    if (StringUtil.isNotEmpty(configuration.getApiUrl())) commandLine.withEnvironment("DOCKER_HOST", configuration.getApiUrl());
    // These are applied after DOCKER_HOST, so an entry of getEnvs() with that name replaces the
    // API URL.
    getEnvs().forEach(commandLine::withEnvironment);
    return new CapturingProcessHandler(commandLine);
  }

  @Override
  protected @NotNull ComposeServiceExecCmd getThis() {
    return this;
  }
}
