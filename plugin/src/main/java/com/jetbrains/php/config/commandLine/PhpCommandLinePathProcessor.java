/*
 * Declares how a path is converted for a command line, whether a path can be converted, and which
 * debug strategy and path mapper a project gets; LOCAL and IDENTICAL are shared instances.
 */
package com.jetbrains.php.config.commandLine;

import com.intellij.openapi.project.Project;
import com.jetbrains.php.debug.common.PhpDebugStrategy;
import com.jetbrains.php.util.pathmapper.PhpPathMapper;

import org.jetbrains.annotations.NotNull;

public interface PhpCommandLinePathProcessor {
  PhpCommandLinePathProcessor LOCAL = new PhpLocalCommandLinePathProcessor();

  /**
   * Passes every path through unchanged (helper commands whose paths are already in target form).
   */
  PhpCommandLinePathProcessor IDENTICAL = new PhpLocalCommandLinePathProcessor() {
    @NotNull
    @Override
    public String process(@NotNull String path) {
      // Only process is overridden, so canProcess and both factory methods keep the behaviour of
      // the local processor.
      return path;
    }
  };

  @NotNull
  String process(@NotNull String fileUrl);

  boolean canProcess(@NotNull String path);

  @NotNull
  PhpDebugStrategy createDebugStrategy(@NotNull Project project);

  @NotNull
  PhpPathMapper createPathMapper(@NotNull Project project);
}
