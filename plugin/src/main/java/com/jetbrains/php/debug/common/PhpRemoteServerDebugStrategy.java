package com.jetbrains.php.debug.common;

import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

/**
 * The debug strategy of a session on one of the project's PHP servers: its path mappings come from
 * that server (the factory's name for the remote strategy).
 */
public class PhpRemoteServerDebugStrategy extends PhpRemoteDebugStrategy {
  public PhpRemoteServerDebugStrategy(@NotNull Project project, @NotNull String serverName) {
    super(project, serverName);
  }
}
