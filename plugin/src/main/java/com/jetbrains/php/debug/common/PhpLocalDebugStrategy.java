/*
 * Local debug strategy whose only job is to supply a path mapper, either built from the project or
 * passed in directly, and returned unchanged by getPathMapper.
 */
package com.jetbrains.php.debug.common;

import com.intellij.openapi.project.Project;
import com.jetbrains.php.util.pathmapper.PhpPathMapper;

import org.jetbrains.annotations.NotNull;

public class PhpLocalDebugStrategy extends PhpDebugStrategy {
  @NotNull
  private PhpPathMapper myPathMapper;

  public PhpLocalDebugStrategy(@NotNull Project project) {
    myPathMapper = PhpPathMapper.create(project);
  }

  public PhpLocalDebugStrategy(@NotNull PhpPathMapper pathMapper) {
    myPathMapper = pathMapper;
  }

  @NotNull
  @Override
  public PhpPathMapper getPathMapper() {
    return myPathMapper;
  }
}
