// Stand-in for the IDE platform's ProjectFileIndex: tells which content root of the project holds a file. The content
// roots are those of its ProjectRootManager (the project's base folder), the source roots those of its module; the
// project has no libraries of its own, so a file lies in content where a content root holds it, and in no library.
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

  /** The module whose content holds the file. */
  public @Nullable com.intellij.openapi.module.Module getModuleForFile(@NotNull VirtualFile file) {
    for (com.intellij.openapi.module.Module module : com.intellij.openapi.module.ModuleManager.getInstance(myRoots.myProject).getModules()) {
      if (ModuleRootManager.getInstance(module).getFileIndex().isInContent(file)) return module;
    }
    return null;
  }

  /** Whether the file lies under a content root of the project. */
  public boolean isInContent(@NotNull VirtualFile file) {
    return getContentRootForFile(file) != null;
  }

  /** Whether a folder that a module's content entry excludes holds the file. */
  public boolean isExcluded(@NotNull VirtualFile file) {
    for (com.intellij.openapi.module.Module module : com.intellij.openapi.module.ModuleManager.getInstance(myRoots.myProject).getModules()) {
      for (ContentEntry entry : ModuleRootManager.getInstance(module).getContentEntries()) {
        for (VirtualFile folder : entry.getExcludeFolderFiles()) {
          if (VfsUtilCore.isAncestor(folder, file, false)) return true;
        }
      }
    }
    return false;
  }

  /** Whether the file belongs to a library of the project (the stand-in project has none). */
  public boolean isInLibrary(@NotNull VirtualFile file) {
    return false;
  }

  /** The innermost source root of the modules that holds the file (or is it). */
  public @Nullable VirtualFile getSourceRootForFile(@NotNull VirtualFile file) {
    VirtualFile found = null;
    for (VirtualFile root : myRoots.getContentSourceRoots()) {
      if (VfsUtilCore.isAncestor(root, file, false) && (found == null || VfsUtilCore.isAncestor(found, root, true))) found = root;
    }
    return found;
  }

  public boolean isInSourceContent(@NotNull VirtualFile file) {
    return getSourceRootForFile(file) != null;
  }

  public boolean isInTestSourceContent(@NotNull VirtualFile file) {
    return false;
  }
}
