// Stand-in for the IDE platform's PopupHandler: opens a popup on the popup trigger.
package com.intellij.ui;

import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;

import javax.swing.JComponent;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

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

  /** Would show the group's actions as a popup menu on the component; there is no UI here. */
  public static void installPopupHandler(JComponent component, ActionGroup group, String place, ActionManager actionManager) {
  }

  public static void installPopupHandler(JComponent component, String groupId, String place) {
  }
}
