// Stand-in for the IDE platform's TabOutScopesTracker: lets Tab jump out of just-inserted brackets (no editor here: does nothing).
package com.intellij.codeInsight.editorActions;

import com.intellij.openapi.editor.Editor;

public class TabOutScopesTracker {
  private static final TabOutScopesTracker INSTANCE = new TabOutScopesTracker();

  public static TabOutScopesTracker getInstance() {
    return INSTANCE;
  }

  public void registerEmptyScopeAtCaret(Editor editor) {
  }
}
