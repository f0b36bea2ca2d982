// Stand-in for the IDE platform's KeyboardComboSwitcher: lets a shortcut cycle a combo box of an in-place refactoring panel.
package com.intellij.refactoring.introduce.inplace;

import com.intellij.openapi.project.Project;

import javax.swing.JComboBox;

public final class KeyboardComboSwitcher {
  private KeyboardComboSwitcher() {
  }

  /** Binds the shortcut; there is no keyboard here. */
  public static void setupActions(JComboBox<?> comboBox, Project project) {
  }
}
