// Stand-in for the IDE platform's TailType: what completion inserts after a chosen variant.
package com.intellij.codeInsight;

import com.intellij.openapi.editor.Editor;

public abstract class TailType {
  /** Inserts the tail at tailOffset; returns the offset the caret goes to. */
  public abstract int processTail(Editor editor, int tailOffset);

  /** Moves the caret delta characters past tailOffset and returns where it went. */
  protected static int moveCaret(Editor editor, int tailOffset, int delta) {
    editor.getCaretModel().moveToOffset(tailOffset + delta);
    return tailOffset + delta;
  }
}
