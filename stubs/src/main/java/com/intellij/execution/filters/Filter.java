// Stand-in for the IDE platform's console Filter: finds links and highlights in a line of console output.
package com.intellij.execution.filters;

import com.intellij.openapi.editor.markup.TextAttributes;

/**
 * Turns one line of console output into a Result that holds a highlight span given by two offsets,
 * an optional link target and optional text attributes.
 */
public interface Filter {
  Filter[] EMPTY_ARRAY = new Filter[0];

  Result applyFilter(String line, int entireLength);

  class Result {
    private final int myHighlightStartOffset;
    private final int myHighlightEndOffset;
    private final HyperlinkInfo myHyperlinkInfo;
    private final TextAttributes myHighlightAttributes;

    public Result(int highlightStartOffset, int highlightEndOffset, HyperlinkInfo hyperlinkInfo) {
      this(highlightStartOffset, highlightEndOffset, hyperlinkInfo, null);
    }

    public Result(int highlightStartOffset, int highlightEndOffset, HyperlinkInfo hyperlinkInfo, TextAttributes highlightAttributes) {
      myHighlightStartOffset = highlightStartOffset;
      myHighlightEndOffset = highlightEndOffset;
      myHyperlinkInfo = hyperlinkInfo;
      myHighlightAttributes = highlightAttributes;
    }

    public int getHighlightStartOffset() {
      return myHighlightStartOffset;
    }

    public int getHighlightEndOffset() {
      return myHighlightEndOffset;
    }

    public HyperlinkInfo getHyperlinkInfo() {
      return myHyperlinkInfo;
    }

    public TextAttributes getHighlightAttributes() {
      return myHighlightAttributes;
    }
  }
}
