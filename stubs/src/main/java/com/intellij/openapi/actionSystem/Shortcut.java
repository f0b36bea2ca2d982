// Stand-in for the IDE platform's Shortcut: a key or mouse shortcut of an action.
package com.intellij.openapi.actionSystem;

public abstract class Shortcut {
  public abstract boolean isKeyboard();
}
