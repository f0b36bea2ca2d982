// Stand-in for the IDE platform's DaemonCodeAnalyzer: background highlighting (here: nothing runs).
package com.intellij.codeInsight.daemon;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;

public class DaemonCodeAnalyzer {
  private static final DaemonCodeAnalyzer INSTANCE = new DaemonCodeAnalyzer();

  public static DaemonCodeAnalyzer getInstance(Project project) {
    return INSTANCE;
  }

  public void restart(PsiFile file) {
  }

  public void restart() {
  }

  /** Restarts highlighting of all files; the reason is only for logs. */
  public void restart(Object reason) {
    restart();
  }

  public void restart(com.intellij.psi.PsiFile file, Object reason) {
    restart(file);
  }
}
