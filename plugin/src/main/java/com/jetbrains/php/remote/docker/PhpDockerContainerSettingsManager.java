package com.jetbrains.php.remote.docker;

import com.intellij.docker.remote.DockerContainerSettings;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.HashMap;
import java.util.Map;

/**
 * The container settings (volumes, ports, network, ...) of the project's Docker interpreters, by
 * interpreter id, kept with the project.
 */
@State(name = "PhpDockerContainerSettings", storages = @Storage("php-docker-settings.xml"))
public class PhpDockerContainerSettingsManager implements PersistentStateComponent<PhpDockerContainerSettingsManager.SettingsState> {
  private SettingsState myState = new SettingsState();

  public static @NotNull PhpDockerContainerSettingsManager getInstance(@NotNull Project project) {
    return project.getService(PhpDockerContainerSettingsManager.class);
  }

  /** Null when the interpreter has no container settings of its own. */
  public @Nullable DockerContainerSettings getSettings(@Nullable String interpreterId) {
    return myState.settings.get(interpreterId);
  }

  @Override
  public @NotNull SettingsState getState() {
    return myState;
  }

  @Override
  public void loadState(@NotNull SettingsState state) {
    myState = state;
  }

  public static class SettingsState {
    public Map<String, DockerContainerSettings> settings = new HashMap<>();
  }
}
