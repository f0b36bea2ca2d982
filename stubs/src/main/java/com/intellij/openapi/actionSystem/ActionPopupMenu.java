// Stand-in for the IDE platform's ActionPopupMenu: a popup menu of actions.
package com.intellij.openapi.actionSystem;

import javax.swing.JPopupMenu;

public interface ActionPopupMenu {
  JPopupMenu getComponent();
}
