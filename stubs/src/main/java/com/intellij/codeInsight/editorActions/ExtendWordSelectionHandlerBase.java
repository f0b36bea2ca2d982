// Stand-in for the IDE platform's ExtendWordSelectionHandlerBase: offers the ranges "Extend Selection" grows through for an element.
package com.intellij.codeInsight.editorActions;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

public abstract class ExtendWordSelectionHandlerBase {
  public abstract boolean canSelect(@NotNull PsiElement e);

  /** By default the element's own range, also widened to whole lines when only blanks stand beside it. */
  public List<TextRange> select(@NotNull PsiElement e, @NotNull CharSequence editorText, int cursorOffset, @NotNull Editor editor) {
    TextRange range = e.getTextRange();
    List<TextRange> result = new ArrayList<>();
    result.add(range);
    result.addAll(expandToWholeLinesWithBlanks(editorText, range));
    return result;
  }

  /**
   * The range widened to the start of its first line and past the end of its last line, when only
   * spaces and tabs stand between; empty otherwise.
   */
  public static List<TextRange> expandToWholeLinesWithBlanks(@NotNull CharSequence text, @NotNull TextRange range) {
    int start = range.getStartOffset();
    while (start > 0 && (text.charAt(start - 1) == ' ' || text.charAt(start - 1) == '\t')) start--;
    if (start > 0 && text.charAt(start - 1) != '\n') return new ArrayList<>();
    int end = range.getEndOffset();
    while (end < text.length() && (text.charAt(end) == ' ' || text.charAt(end) == '\t')) end++;
    if (end < text.length()) {
      if (text.charAt(end) != '\n') return new ArrayList<>();
      end++;
    }
    List<TextRange> result = new ArrayList<>();
    if (start != range.getStartOffset() || end != range.getEndOffset()) result.add(new TextRange(start, end));
    return result;
  }
}
