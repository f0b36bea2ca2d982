// Stand-in for the IDE platform's EditorActionManager: the handlers of editor actions, by action id.
package com.intellij.openapi.editor.actionSystem;

public class EditorActionManager {
  private static final EditorActionManager INSTANCE = new EditorActionManager();

  public static EditorActionManager getInstance() {
    return INSTANCE;
  }

  /** No editor here: every action's handler does nothing. */
  public EditorActionHandler getActionHandler(String actionId) {
    return new EditorActionHandler() { };
  }
}
