// Stand-in for the IDE platform's HighlightManager: adds and removes temporary highlights in an editor. Nothing is
// drawn here; the highlighters are handed back so callers can remove them.
package com.intellij.codeInsight.highlighting;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.markup.RangeHighlighter;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.openapi.util.TextRange;

import java.util.Collection;

public class HighlightManager {
  private static final HighlightManager INSTANCE = new HighlightManager();

  public static HighlightManager getInstance(Project project) {
    return INSTANCE;
  }

  public void addOccurrenceHighlights(Editor editor, PsiElement[] elements, TextAttributes attributes, boolean hideByTextChange,
                                      Collection<RangeHighlighter> outHighlighters) {
    for (PsiElement element : elements) {
      TextRange range = element.getTextRange();
      addRangeHighlight(editor, range.getStartOffset(), range.getEndOffset(), attributes, hideByTextChange, outHighlighters);
    }
  }

  /** The same with the attributes given by key (nothing is drawn, so the key is not looked up). */
  public void addOccurrenceHighlights(Editor editor, PsiElement[] elements, com.intellij.openapi.editor.colors.TextAttributesKey attributesKey,
                                      boolean hideByTextChange, Collection<RangeHighlighter> outHighlighters) {
    addOccurrenceHighlights(editor, elements, (TextAttributes)null, hideByTextChange, outHighlighters);
  }

  public void addRangeHighlight(Editor editor, int startOffset, int endOffset, TextAttributes attributes, boolean hideByTextChange,
                                Collection<RangeHighlighter> outHighlighters) {
    if (outHighlighters == null) return;
    outHighlighters.add(new RangeHighlighter() {
      @Override
      public int getStartOffset() {
        return startOffset;
      }

      @Override
      public int getEndOffset() {
        return endOffset;
      }
    });
  }

  public boolean removeSegmentHighlighter(Editor editor, RangeHighlighter highlighter) {
    return true;
  }
}
