// Stand-in for the IDE platform's ProjectRootsUtil: questions about where a file stands among the project's roots.
package com.intellij.ide.projectView.impl;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

public final class ProjectRootsUtil {
  private ProjectRootsUtil() {
  }

  /** Whether the file is the root of a library; the stand-in knows no libraries. */
  public static boolean isLibraryRoot(@NotNull VirtualFile file, Project project) {
    return false;
  }

  /** Whether the directory is a source root: here, the content root it stands in. */
  public static boolean isSourceRoot(@NotNull PsiDirectory directory) {
    VirtualFile file = directory.getVirtualFile();
    return file != null && file.equals(ProjectRootManager.getInstance(directory.getProject()).getFileIndex().getContentRootForFile(file));
  }

  /** Whether the file lies outside the project's content. */
  public static boolean isOutsideSourceRoot(@NotNull PsiFile file) {
    VirtualFile virtualFile = file.getVirtualFile();
    return virtualFile != null && !ProjectRootManager.getInstance(file.getProject()).getFileIndex().isInContent(virtualFile);
  }
}
