// Stand-in for the IDE platform's AnActionButton: an action shown as a toolbar button of a decorated list or table.
package com.intellij.ui;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.ui.awt.RelativePoint;

import javax.swing.Icon;

public abstract class AnActionButton extends AnAction {
  public AnActionButton(String text, String description, Icon icon) {
    super(text, description, icon);
  }

  /** Where a popup of the button opens: no button is shown here, so nowhere in particular. */
  public RelativePoint getPreferredPopupPoint() {
    return new RelativePoint(new javax.swing.JPanel(), new java.awt.Point());
  }

  /** Sets the button's state before it is shown; enabled unless a subclass says otherwise. */
  public void updateButton(AnActionEvent e) {
  }

  @Override
  public void update(AnActionEvent e) {
    updateButton(e);
  }
}
