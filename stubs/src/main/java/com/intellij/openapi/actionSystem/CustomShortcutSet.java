// Stand-in for the IDE platform's CustomShortcutSet: a shortcut set given by its shortcuts or key strokes.
package com.intellij.openapi.actionSystem;

import javax.swing.KeyStroke;

public final class CustomShortcutSet implements ShortcutSet {
  private final Shortcut[] myShortcuts;

  public CustomShortcutSet(Shortcut... shortcuts) {
    myShortcuts = shortcuts.clone();
  }

  public CustomShortcutSet(KeyStroke keyStroke) {
    this(new KeyboardShortcut(keyStroke, null));
  }

  public Shortcut[] getShortcuts() {
    return myShortcuts.clone();
  }
}
