// Stand-in for the IDE platform's ActionManager: the registered actions and their toolbars and menus (here: none registered).
package com.intellij.openapi.actionSystem;

import javax.swing.JPanel;
import javax.swing.JPopupMenu;

public class ActionManager {
  private static final ActionManager INSTANCE = new ActionManager();

  public static ActionManager getInstance() {
    return INSTANCE;
  }

  public AnAction getAction(String id) {
    return null;
  }

  public ActionToolbar createActionToolbar(String place, ActionGroup group, boolean horizontal) {
    JPanel component = new JPanel();
    return () -> component;
  }

  public ActionPopupMenu createActionPopupMenu(String place, ActionGroup group) {
    JPopupMenu menu = new JPopupMenu();
    return () -> menu;
  }
}
