// Stand-in for the IDE platform's EditKeymapsDialog: the keymap dialog opened on one action (here: not shown).
package com.intellij.openapi.keymap.impl.ui;

import com.intellij.openapi.project.Project;

public class EditKeymapsDialog {
  public EditKeymapsDialog(Project project, String actionId) {
  }

  public void show() {
  }
}
