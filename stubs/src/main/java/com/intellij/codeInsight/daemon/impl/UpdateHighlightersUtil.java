// Stand-in for the IDE platform's UpdateHighlightersUtil: puts highlight infos into an editor's markup (no editor here, so nothing is drawn).
package com.intellij.codeInsight.daemon.impl;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.project.Project;

import java.util.Collection;

public final class UpdateHighlightersUtil {
  private UpdateHighlightersUtil() {
  }

  public static void setHighlightersToEditor(Project project, Document document, int startOffset, int endOffset,
                                             Collection<? extends HighlightInfo> highlights, EditorColorsScheme colorsScheme, int group) {
  }
}
