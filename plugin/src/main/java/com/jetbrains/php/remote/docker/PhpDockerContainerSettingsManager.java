package com.jetbrains.php.remote.docker;

import com.intellij.docker.remote.DockerContainerSettings;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.HashMap;
import java.util.Map;

/**
 * The container settings (volumes, ports, network, ...) of the project's Docker interpreters, by
 * interpreter id.
 */
public class PhpDockerContainerSettingsManager {
  private final Map<String, DockerContainerSettings> mySettings = new HashMap<>();

  public static @NotNull PhpDockerContainerSettingsManager getInstance(@NotNull Project project) {
    return project.getService(PhpDockerContainerSettingsManager.class);
  }

  /** Null when the interpreter has no container settings of its own. */
  public @Nullable DockerContainerSettings getSettings(@Nullable String interpreterId) {
    return mySettings.get(interpreterId);
  }
}
