/*
 * Path processor for commands on this machine: each path is converted with PathUtil.getLocalPath,
 * every path is accepted, and both the path mapper and the debug strategy are built from the
 * project.
 */
package com.jetbrains.php.config.commandLine;

import com.intellij.openapi.project.Project;
import com.intellij.util.PathUtil;
import com.jetbrains.php.debug.common.PhpDebugStrategy;
import com.jetbrains.php.debug.common.PhpLocalDebugStrategy;
import com.jetbrains.php.util.pathmapper.PhpPathMapper;

import org.jetbrains.annotations.NotNull;

public class PhpLocalCommandLinePathProcessor implements PhpCommandLinePathProcessor {
  @Override
  @NotNull
  public String process(@NotNull String localPath) {
    return PathUtil.getLocalPath(localPath);
  }

  @Override
  public boolean canProcess(@NotNull String localPath) {
    return true;
  }

  @NotNull
  @Override
  public PhpDebugStrategy createDebugStrategy(@NotNull Project project) {
    // The strategy is built from the project itself, not from createPathMapper as in the identical
    // processor.
    return new PhpLocalDebugStrategy(project);
  }

  @NotNull
  @Override
  public PhpPathMapper createPathMapper(@NotNull Project project) {
    return PhpPathMapper.create(project);
  }
}
