// Stand-in for the IDE platform's MarkupModel: the highlighters of an editor or document; kept in a list here.
package com.intellij.openapi.editor.markup;

import com.intellij.openapi.editor.colors.TextAttributesKey;

import java.util.ArrayList;
import java.util.List;

public class MarkupModel {
  private final List<RangeHighlighter> myHighlighters = new ArrayList<>();

  public RangeHighlighter addRangeHighlighter(TextAttributesKey key, int startOffset, int endOffset, int layer,
                                              HighlighterTargetArea targetArea) {
    RangeHighlighter highlighter = new RangeHighlighter() {
      @Override
      public int getStartOffset() {
        return startOffset;
      }

      @Override
      public int getEndOffset() {
        return endOffset;
      }

      @Override
      public int getLayer() {
        return layer;
      }

      @Override
      public HighlighterTargetArea getTargetArea() {
        return targetArea;
      }

      @Override
      public void dispose() {
        myHighlighters.remove(this);
      }
    };
    myHighlighters.add(highlighter);
    return highlighter;
  }

  /** A highlighter drawn with the given attributes. */
  public RangeHighlighter addRangeHighlighter(int startOffset, int endOffset, int layer, TextAttributes attributes,
                                              HighlighterTargetArea targetArea) {
    // The attributes are dropped and the key is null, so nothing says how to draw it, unlike the
    // platform.
    return addRangeHighlighter((TextAttributesKey)null, startOffset, endOffset, layer, targetArea);
  }

  public void removeHighlighter(RangeHighlighter highlighter) {
    myHighlighters.remove(highlighter);
  }

  public RangeHighlighter[] getAllHighlighters() {
    return myHighlighters.toArray(new RangeHighlighter[0]);
  }

  public void removeAllHighlighters() {
    myHighlighters.clear();
  }
}
