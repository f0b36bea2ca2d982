// Stand-in for the IDE platform's SplitLineAction: the split-line editor action; only its data key is used.
package com.intellij.openapi.editor.actions;

import com.intellij.openapi.util.Key;

public final class SplitLineAction {
  /** Set in the data context while the enter handlers run for a line split. */
  public static final Key<Boolean> SPLIT_LINE_KEY = Key.create("com.intellij.openapi.editor.actions.SplitLineAction");

  private SplitLineAction() {
  }
}
