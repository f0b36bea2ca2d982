// Stand-in for the IDE platform's ProblemsHolder: the file an inspection checks, and what it reports.
package com.intellij.codeInspection;

import com.intellij.modcommand.ModCommandAction;
import com.intellij.psi.PsiElement;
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

  /** Starts a problem on the element; register() reports it (here it is dropped). */
  public @NotNull ProblemBuilder problem(@NotNull PsiElement element, @NotNull String message) {
    return new ProblemBuilder();
  }

  public static final class ProblemBuilder {
    public @NotNull ProblemBuilder fix(@NotNull ModCommandAction fix) {
      return this;
    }

    public void register() {
    }
  }
}
