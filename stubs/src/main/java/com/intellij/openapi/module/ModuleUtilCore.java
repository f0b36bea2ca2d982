// Stand-in for the IDE platform's ModuleUtilCore: finds the module a file or element belongs to.
package com.intellij.openapi.module;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ModuleUtilCore {
  /** Whether the file lies in the project's content (or, when asked, in its libraries). */
  public static boolean projectContainsFile(@NotNull Project project, @Nullable VirtualFile file, boolean isLibraryElement) {
    if (file == null) return false;
    var index = ProjectRootManager.getInstance(project).getFileIndex();
    return isLibraryElement ? index.isInLibrary(file) : index.isInContent(file);
  }

  public static @Nullable Module findModuleForPsiElement(@NotNull PsiElement element) {
    PsiFile file = element.getContainingFile();
    VirtualFile virtualFile = file != null ? file.getVirtualFile() : null;
    return virtualFile == null ? null : ProjectRootManager.getInstance(element.getProject()).getFileIndex().getModuleForFile(virtualFile);
  }
}
