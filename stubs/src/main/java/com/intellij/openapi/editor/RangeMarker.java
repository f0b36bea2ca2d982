// Stand-in for the IDE platform's RangeMarker: a range of a document.
package com.intellij.openapi.editor;

import com.intellij.openapi.util.TextRange;

public interface RangeMarker extends com.intellij.openapi.util.Segment {
  int getStartOffset();

  int getEndOffset();

  /** Stops tracking the range; nothing tracks it here. */
  default void dispose() {
  }

  default TextRange getTextRange() {
    return new TextRange(getStartOffset(), getEndOffset());
  }

  /** Whether text typed at the start joins the range; the stand-in's ranges don't follow edits. */
  default void setGreedyToLeft(boolean greedy) {
  }

  default void setGreedyToRight(boolean greedy) {
  }

  default boolean isValid() {
    return true;
  }
}
