// Stand-in for the IDE platform's ProjectFileIndex: tells which content root of the project holds a file (the stand-in project has none).
package com.intellij.openapi.roots;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProjectFileIndex {
  public @Nullable VirtualFile getContentRootForFile(@NotNull VirtualFile file) {
    return null;
  }

  /** The module that holds the file (the stand-in project has none). */
  public @Nullable com.intellij.openapi.module.Module getModuleForFile(@NotNull VirtualFile file) {
    return null;
  }

  /** Whether the file lies under a content root of the project (the stand-in project has none). */
  public boolean isInContent(@NotNull VirtualFile file) {
    return getContentRootForFile(file) != null;
  }

  /** The source root the file lies under, or null; the stand-in project has none. */
  public com.intellij.openapi.vfs.VirtualFile getSourceRootForFile(com.intellij.openapi.vfs.VirtualFile file) {
    return null;
  }
}
