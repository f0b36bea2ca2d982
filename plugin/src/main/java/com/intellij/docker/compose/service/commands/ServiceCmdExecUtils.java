package com.intellij.docker.compose.service.commands;

import com.intellij.docker.agent.settings.DockerVolumeBinding;
import com.intellij.docker.agent.settings.DockerVolumeBindingImpl;
import com.intellij.docker.compose.configuration.beans.DockerComposeConfigurationParser;
import com.intellij.docker.compose.configuration.beans.common.DockerComposeConfiguration;
import com.intellij.docker.compose.configuration.beans.common.DockerComposeConfigurationBuilder;
import com.intellij.docker.compose.configuration.beans.common.DockerComposeServiceBuilder;
import com.intellij.docker.compose.configuration.beans.v1.DockerComposeConfigurationV1;
import com.intellij.docker.compose.configuration.beans.v2.DockerComposeConfigurationV2;
import com.intellij.execution.ExecutionException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * What the service commands share: the override file of the same version as the user's main file,
 * with the named volumes it uses.
 */
final class ServiceCmdExecUtils {
  private ServiceCmdExecUtils() {
  }

  /**
   * The sources of the bindings that name a volume rather than a host path: a plain name such as
   * "db_data", not "/data", "./data", "~/data" or "C:\data".
   */
  static @NotNull Set<String> collectNamedVolumes(DockerVolumeBinding[] bindings) {
    Set<String> result = new LinkedHashSet<>();
    if (bindings == null) return result;
    for (DockerVolumeBinding binding : bindings) {
      String source = binding.getHostPath();
      if (source != null && !source.isEmpty() && source.matches("[A-Za-z0-9][A-Za-z0-9_.-]*") && !source.startsWith(".")) {
        result.add(source);
      }
    }
    return result;
  }

  static @NotNull DockerComposeConfigurationBuilder<?, ?, ?> createConfigurationBuilder(@NotNull Path mainConfigurationPath,
                                                                                      @NotNull Set<String> namedVolumes)
    throws IOException {
    DockerComposeConfiguration main = DockerComposeConfigurationParser.newInstance().parseBean(mainConfigurationPath.toString(), true);
    if (main instanceof DockerComposeConfigurationV2 v2) {
      DockerComposeConfigurationV2.Builder builder = new DockerComposeConfigurationV2.Builder(v2.getVersion());
      namedVolumes.forEach(builder::addNamedVolume);
      return builder;
    }
    // version 1 files have no volumes section: named volumes are made on first use
    return new DockerComposeConfigurationV1.Builder();
  }

  static void assertVolumesFromOptionSupported(@NotNull DockerComposeConfigurationBuilder<?, ?, ?> builder) throws ExecutionException {
    if (!builder.isVolumesFromSupported()) {
      throw new ExecutionException("volumes_from is not supported by the version of the compose file");
    }
  }

  /**
   * Mounts the command's shared volume, if any, read-only next to the given bindings, and declares
   * it as a named volume.
   */
  static void setupSharedVolume(@NotNull DockerComposeConfigurationBuilder<?, ?, ?> configurationBuilder,
                                @NotNull DockerComposeServiceBuilder<?, ?> serviceBuilder,
                                @NotNull AbstractServiceCmd<?> cmd,
                                DockerVolumeBinding[] bindings) {
    SharedVolume sharedVolume = cmd.getSharedVolume();
    if (sharedVolume == null) return;
    configurationBuilder.addNamedVolume(sharedVolume.getVolumeName());
    DockerVolumeBinding[] all = bindings == null ? new DockerVolumeBinding[1] : Arrays.copyOf(bindings, bindings.length + 1);
    all[all.length - 1] = new DockerVolumeBindingImpl(sharedVolume.getVolumeName(), sharedVolume.getContainerPath(), true);
    serviceBuilder.withBindVolumes(all);
  }

  static @NotNull File createTempDockerComposeOverrideYml() throws IOException {
    File result = File.createTempFile("docker-compose.override.", ".yml");
    result.deleteOnExit();
    return result;
  }
}
