// Stand-in for the IDE platform's HighlightingLevelManager: whether a file is highlighted and inspected (always here).
package com.intellij.codeInsight.daemon.impl.analysis;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;

public class HighlightingLevelManager {
  private static final HighlightingLevelManager INSTANCE = new HighlightingLevelManager();

  public static HighlightingLevelManager getInstance(Project project) {
    return INSTANCE;
  }

  public boolean shouldInspect(PsiFile file) {
    return true;
  }
}
