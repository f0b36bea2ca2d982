/*
 * Supplies read-only path mappings for PHP remote interpreters whose connection type is Docker
 * Compose, taking them from the compose files. accepts checks both the data class and the
 * connection type. getPathMappingSettings gets the compose credentials and returns empty settings
 * if the data is the wrong kind, the credentials or service name are missing, or no compose file
 * is listed. Otherwise a collector built on the first compose file gathers the mappings of the
 * configured service from the full file list.
 */
package com.jetbrains.php.remote.docker.compose;

import com.intellij.docker.remote.DockerComposeCredentialsHolder;
import com.intellij.docker.remote.DockerComposeCredentialsType;
import com.intellij.docker.remote.DockerComposeMappingsCollector;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.remote.RemoteSdkAdditionalData;
import com.intellij.remote.ext.PathMappingProviderEx;
import com.intellij.remote.ext.PathMappingType;
import com.intellij.util.PathMappingSettings;
import com.jetbrains.php.remote.docker.PhpDockerProcessUtil;
import com.jetbrains.php.remote.interpreter.PhpRemoteSdkAdditionalData;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpDockerComposePathMappingsProvider extends PathMappingProviderEx {
  /**
   * Labels these mappings as coming from docker-compose.yml and shows them with the read-only
   * icon, which sets them apart from mappings the user entered.
   */
  private static final PathMappingType DOCKER_COMPOSE = new PathMappingType(AllIcons.Ide.Readonly, "From docker-compose.yml:");

  @Override
  public @NotNull PathMappingType getMappingType() {
    return DOCKER_COMPOSE;
  }

  @Override
  public @NotNull String getProviderPresentableName(@NotNull RemoteSdkAdditionalData data) {
    return "Docker Compose";
  }

  @Override
  public boolean accepts(@Nullable RemoteSdkAdditionalData data) {
    // Both checks are needed because other PHP remote interpreters share this data class. A null
    // argument fails the instanceof test and returns false.
    return data instanceof PhpRemoteSdkAdditionalData && data.getRemoteConnectionType() == DockerComposeCredentialsType.getInstance();
  }

  @Override
  public @NotNull PathMappingSettings getPathMappingSettings(@NotNull Project project,
                                                             @NotNull RemoteSdkAdditionalData data) {
    PathMappingSettings result = new PathMappingSettings();
    // Each early exit returns a new, empty, non-null settings object, so callers see no mappings
    // instead of an error.
    if (!(data instanceof PhpRemoteSdkAdditionalData)) return result;

    DockerComposeCredentialsHolder dockerCredentials = PhpDockerProcessUtil.tryGetDockerCredentials((PhpRemoteSdkAdditionalData)data);
    // collect is keyed by the service name, so without one there is nothing to look up. An empty
    // string is treated the same as null.
    if (dockerCredentials == null || StringUtil.isEmpty(dockerCredentials.getComposeServiceName())) return result;

    List<String> composeFiles = dockerCredentials.getComposeFilePaths();
    if (!composeFiles.isEmpty()) {
      // The first file goes to the collector's constructor, and the whole list goes to collect.
      // For example, with [base.yml, override.yml], base.yml seeds the collector and both files
      // are passed to collect.
      DockerComposeMappingsCollector mappingsCollector = new DockerComposeMappingsCollector(composeFiles.get(0));
      result.addAll(mappingsCollector.collect(dockerCredentials.getComposeServiceName(), composeFiles));
    }

    return result;
  }
}
