// Stand-in for the IDE platform's AllIcons: the platform's own icons (blank here).
package com.intellij.icons;

import com.intellij.util.ui.EmptyIcon;

import javax.swing.Icon;

public final class AllIcons {
  private AllIcons() {
  }

  public static final class Actions {
    public static final Icon Checked = EmptyIcon.create(16);

    private Actions() {
    }
  }
}
