// Stand-in for the IDE platform's ShortcutSet: the shortcuts of an action.
package com.intellij.openapi.actionSystem;

public interface ShortcutSet {
  /** The shortcuts of the set; none by default. */
  default Shortcut[] getShortcuts() {
    return new Shortcut[0];
  }
}
