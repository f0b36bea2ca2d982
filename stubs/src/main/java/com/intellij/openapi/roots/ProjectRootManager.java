// Stand-in for the IDE platform's ProjectRootManager: the roots of a project and their index.
package com.intellij.openapi.roots;

import com.intellij.openapi.vfs.VirtualFile;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public class ProjectRootManager {
  private static final ProjectRootManager INSTANCE = new ProjectRootManager();
  private final ProjectFileIndex myFileIndex = new ProjectFileIndex();

  public static @NotNull ProjectRootManager getInstance(@NotNull Project project) {
    return INSTANCE;
  }

  /** The source roots of the project's content; the stand-in project has no modules, so none. */
  public com.intellij.openapi.vfs.VirtualFile @NotNull [] getContentSourceRoots() {
    return new com.intellij.openapi.vfs.VirtualFile[0];
  }

  public @NotNull ProjectFileIndex getFileIndex() {
    return myFileIndex;
  }

  /** The stand-in project has no content roots. */
  public VirtualFile @NotNull [] getContentRoots() {
    return VirtualFile.EMPTY_ARRAY;
  }
}
