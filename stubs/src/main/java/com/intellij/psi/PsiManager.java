// Stand-in for the IDE platform's PsiManager: parsed files of a project (none are parsed here).
package com.intellij.psi;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public class PsiManager {
  private static final PsiManager INSTANCE = new PsiManager();

  public static PsiManager getInstance(Project project) {
    return INSTANCE;
  }

  public PsiFile findFile(VirtualFile file) {
    return null;
  }
}
