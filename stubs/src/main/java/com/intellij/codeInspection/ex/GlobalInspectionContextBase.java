// Stand-in for the IDE platform's GlobalInspectionContextBase: decides which files and graph nodes a run checks (all of them here).
package com.intellij.codeInspection.ex;

import com.intellij.codeInspection.GlobalInspectionContext;
import com.intellij.codeInspection.reference.RefElement;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

public abstract class GlobalInspectionContextBase implements GlobalInspectionContext {
  public boolean isToCheckFile(@NotNull PsiFile file, @NotNull Object tool) {
    return true;
  }

  public boolean isToCheckMember(@NotNull RefElement owner, @NotNull Object tool) {
    return true;
  }
}
