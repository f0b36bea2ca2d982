// Stand-in for the IDE platform's PopupHandler: opens a popup on the popup trigger; a component keeps the id of the registered
// group its context menu shows (client property PopupHandler.class), where the host's user finds its actions.
package com.intellij.ui;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
import javax.swing.JComponent;

public abstract class PopupHandler extends MouseAdapter {
  public abstract void invokePopup(Component comp, int x, int y);

  @Override
  public void mousePressed(MouseEvent e) {
    if (e.isPopupTrigger()) invokePopup(e.getComponent(), e.getX(), e.getY());
  }

  @Override
  public void mouseReleased(MouseEvent e) {
    mousePressed(e);
  }

  /** Shows the group's actions as a context menu of the component; menus are not shown here, the component keeps the group's id. */
  public static void installPopupHandler(javax.swing.JComponent component, String groupId, String place) {
    component.putClientProperty(PopupHandler.class, groupId);
  }

  public static void installPopupHandler(javax.swing.JComponent component, com.intellij.openapi.actionSystem.ActionGroup group, String place,
                                         com.intellij.openapi.actionSystem.ActionManager actionManager) {
  }
}
