// Stand-in for the IDE platform's RangeMarker: a range of a document.
package com.intellij.openapi.editor;

import com.intellij.openapi.util.TextRange;

public interface RangeMarker extends com.intellij.openapi.util.Segment {
  int getStartOffset();

  int getEndOffset();

  /** Stops tracking the range. */
  default void dispose() {
  }

  default TextRange getTextRange() {
    return new TextRange(getStartOffset(), getEndOffset());
  }

  /** Whether text typed at the start joins the range (see Document.createRangeMarker). */
  default void setGreedyToLeft(boolean greedy) {
  }

  default void setGreedyToRight(boolean greedy) {
  }

  default boolean isValid() {
    return true;
  }
}
