package com.intellij.docker.compose.service.commands;

import org.jetbrains.annotations.NotNull;

/**
 * A named volume that another container fills (for example with helper scripts) and that a service
 * mounts read-only at a path of its own.
 */
public class SharedVolume {
  private final String myVolumeName;
  private final String myContainerPath;

  public SharedVolume(@NotNull String volumeName, @NotNull String containerPath) {
    myVolumeName = volumeName;
    myContainerPath = containerPath;
  }

  public @NotNull String getVolumeName() {
    return myVolumeName;
  }

  public @NotNull String getContainerPath() {
    return myContainerPath;
  }
}
