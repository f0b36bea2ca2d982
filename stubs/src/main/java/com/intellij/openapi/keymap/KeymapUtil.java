// Stand-in for the IDE platform's KeymapUtil: the keyboard shortcuts of actions in the active keymap (none are bound here).
package com.intellij.openapi.keymap;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.CustomShortcutSet;
import com.intellij.openapi.actionSystem.ShortcutSet;

public final class KeymapUtil {
  private KeymapUtil() {
  }

  /** The text of the action's first keyboard shortcut, or "" when it has none. */
  public static String getFirstKeyboardShortcutText(String actionId) {
    return "";
  }

  public static String getFirstKeyboardShortcutText(AnAction action) {
    return "";
  }

  public static ShortcutSet getActiveKeymapShortcuts(String actionId) {
    return new CustomShortcutSet();
  }
}
