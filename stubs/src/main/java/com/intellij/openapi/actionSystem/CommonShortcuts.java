// Stand-in for the IDE platform's CommonShortcuts: shortcut sets shared by many actions.
package com.intellij.openapi.actionSystem;

public class CommonShortcuts {
  public static final ShortcutSet ALT_ENTER = new ShortcutSet() {
  };
  public static final ShortcutSet INSERT = new CustomShortcutSet(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_INSERT, 0));
  private static final ShortcutSet DELETE = new ShortcutSet() {
  };

  public static ShortcutSet getDelete() {
    return DELETE;
  }

  /** The shortcut of "Jump to Source" (F4). */
  public static ShortcutSet getEditSource() {
    return new CustomShortcutSet(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_F4, 0));
  }
}
