// Stand-in for the IDE platform's ProblemsHolder: the file an inspection checks, and what it reports.
package com.intellij.codeInspection;

import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

public class ProblemsHolder {
  private final PsiFile myFile;

  public ProblemsHolder(@NotNull PsiFile file) {
    myFile = file;
  }

  public @NotNull PsiFile getFile() {
    return myFile;
  }
}
