// Stand-in for the IDE platform's ActionManager: makes toolbars; here an empty panel stands for one.
package com.intellij.openapi.actionSystem;

import javax.swing.JPanel;

public class ActionManager {
  private static final ActionManager INSTANCE = new ActionManager();

  public static ActionManager getInstance() {
    return INSTANCE;
  }

  public ActionToolbar createActionToolbar(String place, ActionGroup group, boolean horizontal) {
    JPanel panel = new JPanel();
    return () -> panel;
  }
}
