/*
 * Path processor that returns paths unchanged and accepts every path. Its debug strategy wraps the
 * default path mapper returned by createPathMapper rather than a mapper built from the project.
 */
package com.jetbrains.php.config.commandLine;

import com.intellij.openapi.project.Project;
import com.jetbrains.php.debug.common.PhpDebugStrategy;
import com.jetbrains.php.debug.common.PhpLocalDebugStrategy;
import com.jetbrains.php.util.pathmapper.PhpPathMapper;

import org.jetbrains.annotations.NotNull;

public class PhpIdenticalCommandLinePathProcessor implements PhpCommandLinePathProcessor {
  @NotNull
  @Override
  public String process(@NotNull String path) {
    return path;
  }

  @Override
  public boolean canProcess(@NotNull String path) {
    return true;
  }

  @NotNull
  @Override
  public PhpDebugStrategy createDebugStrategy(@NotNull Project project) {
    return new PhpLocalDebugStrategy(createPathMapper(project));
  }

  @NotNull
  @Override
  public PhpPathMapper createPathMapper(@NotNull Project project) {
    return PhpPathMapper.createDefaultMapper();
  }
}
