package com.jetbrains.php.profiler.model;

import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Finds the local file of a path that a profiler snapshot names, so that a profiled function can be
 * located in the project.
 */
public interface ProfilerFileLocator {
  @Nullable
  VirtualFile getLocalFile(@NotNull String filePath);
}
