// Stand-in for the IDE platform's ModuleUtilCore: the module of an element or file; the stand-in project has no
// modules, and its files are those under its base folder.
package com.intellij.openapi.module;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;

public final class ModuleUtilCore {
  private ModuleUtilCore() {
  }

  public static Module findModuleForPsiElement(PsiElement element) {
    return null;
  }

  /** True when the file lies under the project's base folder. */
  public static boolean projectContainsFile(Project project, VirtualFile file, boolean isLibraryElement) {
    String base = project.getBasePath();
    return file != null && base != null && (file.getPath() + "/").startsWith(base.endsWith("/") ? base : base + "/");
  }
}
