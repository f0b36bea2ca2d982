// Stand-in for the IDE platform's PsiManagerEx: the PSI manager with the platform's internal extras.
package com.intellij.psi.impl;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiManager;
import org.jetbrains.annotations.NotNull;

public abstract class PsiManagerEx extends PsiManager {
  public static PsiManagerEx getInstanceEx(@NotNull Project project) {
    return (PsiManagerEx)PsiManager.getInstance(project);
  }
}
