package com.jetbrains.php.remote.docker;

import com.intellij.openapi.project.Project;
import com.jetbrains.php.debug.PhpDebugErrorDetector;
import org.jetbrains.annotations.NotNull;

/**
 * Tells why a debug session from a PHP interpreter in a Docker container could not connect back to
 * the IDE, for one project.
 */
public class PhpDockerDebugErrorDetector implements PhpDebugErrorDetector {
  private final Project myProject;

  public PhpDockerDebugErrorDetector(@NotNull Project project) {
    myProject = project;
  }
}
