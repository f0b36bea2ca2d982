// Stand-in for the IDE platform's BackgroundUpdateHighlightersUtil: puts a pass's highlights into the editor (there is no editor here).
package com.intellij.codeInsight.daemon.impl;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;

import java.util.Collection;

public final class BackgroundUpdateHighlightersUtil {
  private BackgroundUpdateHighlightersUtil() {
  }

  public static void setHighlightersToEditor(Project project, PsiFile psiFile, Document document, int startOffset, int endOffset,
                                             Collection<? extends HighlightInfo> highlights, int group) {
  }
}
