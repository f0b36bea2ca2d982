package com.jetbrains.php.config.commandLine;

import com.intellij.openapi.project.Project;
import com.jetbrains.php.debug.common.PhpDebugStrategy;
import com.jetbrains.php.util.pathmapper.PhpPathMapper;

import org.jetbrains.annotations.NotNull;

public interface PhpCommandLinePathProcessor {
  /**
   * Shared instance for the local machine, where file paths need no remote mapping.
   */
  PhpCommandLinePathProcessor LOCAL = new PhpLocalCommandLinePathProcessor();

  @NotNull
  String process(@NotNull String fileUrl);

  boolean canProcess(@NotNull String path);

  @NotNull
  PhpDebugStrategy createDebugStrategy(@NotNull Project project);

  @NotNull
  PhpPathMapper createPathMapper(@NotNull Project project);
}
