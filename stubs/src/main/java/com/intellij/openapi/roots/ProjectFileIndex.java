// Stand-in for the IDE platform's ProjectFileIndex: tells which content root of the project holds a file. The content
// roots are those of its ProjectRootManager (the project's base folder); the project has no modules, source roots or
// libraries of its own, so a file lies in content where a content root holds it, and in no library.
package com.intellij.openapi.roots;

import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProjectFileIndex implements FileIndex {
  private final ProjectRootManager myRoots;

  ProjectFileIndex(@NotNull ProjectRootManager roots) {
    myRoots = roots;
  }

  public static @NotNull ProjectFileIndex getInstance(@NotNull com.intellij.openapi.project.Project project) {
    return ProjectRootManager.getInstance(project).getFileIndex();
  }

  /** The innermost content root that holds the file (or is it). */
  public @Nullable VirtualFile getContentRootForFile(@NotNull VirtualFile file) {
    VirtualFile found = null;
    for (VirtualFile root : myRoots.getContentRoots()) {
      if (VfsUtilCore.isAncestor(root, file, false) && (found == null || VfsUtilCore.isAncestor(found, root, true))) found = root;
    }
    return found;
  }

  /** The module that holds the file (the stand-in project has none). */
  public @Nullable com.intellij.openapi.module.Module getModuleForFile(@NotNull VirtualFile file) {
    return null;
  }

  /** Whether the file lies under a content root of the project. */
  public boolean isInContent(@NotNull VirtualFile file) {
    return getContentRootForFile(file) != null;
  }

  /** Whether the file belongs to a library of the project (the stand-in project has none). */
  public boolean isInLibrary(@NotNull VirtualFile file) {
    return false;
  }

  /** The source root that holds the file (the stand-in project has none). */
  public @Nullable VirtualFile getSourceRootForFile(@NotNull VirtualFile file) {
    return null;
  }

  public boolean isInSourceContent(@NotNull VirtualFile file) {
    return getSourceRootForFile(file) != null;
  }

  public boolean isInTestSourceContent(@NotNull VirtualFile file) {
    return false;
  }
}
