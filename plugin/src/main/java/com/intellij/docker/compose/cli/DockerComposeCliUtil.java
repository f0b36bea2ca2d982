/*
 * Each public method creates a new builder for one docker-compose command and passes it through
 * configure, which fills it from the runtime's server configuration. Because configure is generic
 * in the builder's own type, it hands back the concrete builder, so callers can go on to set that
 * command's own options.
 */
package com.intellij.docker.compose.cli;

import com.intellij.docker.DockerCloudConfiguration;
import com.intellij.docker.remote.run.runtime.RemoteDockerRuntime;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.text.StringUtil;

import org.jetbrains.annotations.NotNull;

/**
 * Creates docker-compose command builders that already carry the server's executable and
 * connection: DOCKER_HOST from the API address and, when a certificates folder is set, TLS
 * verification with that folder.
 */
public final class DockerComposeCliUtil {
  private DockerComposeCliUtil() {
  }

  public static @NotNull DockerComposeUpCliBuilder buildUpCommand(@NotNull RemoteDockerRuntime runtime) {
    return configure(new DockerComposeUpCliBuilder(), runtime);
  }

  public static @NotNull DockerComposeRunCliBuilder buildRunCommand(@NotNull RemoteDockerRuntime runtime) {
    return configure(new DockerComposeRunCliBuilder(), runtime);
  }

  public static @NotNull DockerComposeStartCliBuilder buildStartCommand(@NotNull RemoteDockerRuntime runtime) {
    return configure(new DockerComposeStartCliBuilder(), runtime);
  }

  public static @NotNull DockerComposeStopCliBuilder buildStopCommand(@NotNull RemoteDockerRuntime runtime) {
    return configure(new DockerComposeStopCliBuilder(), runtime);
  }

  public static @NotNull DockerComposeDownCliBuilder buildDownCommand(@NotNull RemoteDockerRuntime runtime) {
    return configure(new DockerComposeDownCliBuilder(), runtime);
  }

  private static <T extends AbstractDockerComposeCmdCliBuilder<T>> T configure(@NotNull T builder, @NotNull RemoteDockerRuntime runtime) {
    DockerCloudConfiguration configuration = runtime.getConfiguration();
    // Set on every builder; a configuration that was never changed holds "docker-compose" here.
    builder.withDockerComposeExecutable(configuration.getDockerComposePath());
    // Null and empty addresses both count as unset, so no host is passed.
    if (StringUtil.isNotEmpty(configuration.getApiUrl())) {
      builder.withDockerHost(configuration.getApiUrl());
    }
    if (StringUtil.isNotEmpty(configuration.getCertificatesPath())) {
      builder.withDockerTlsVerify("1");
      builder.withDockerCertPath(configuration.getCertificatesPath());
    }
    // Asked for only when the IDE itself runs on Windows, judged by the local system and not by
    // the Docker host.
    return builder.withComposeConvertWindowsPaths(SystemInfo.isWindows);
  }
}
