// Stand-in for the IDE platform's ActionButtonWithText: a toolbar button that shows an action's icon and text.
package com.intellij.openapi.actionSystem.impl;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.Presentation;

import java.awt.Dimension;
import java.awt.Insets;
import javax.swing.JComponent;

/**
 * Unlike the platform's button, it ignores place, draws nothing and never runs the action.
 */
public class ActionButtonWithText extends JComponent {
  protected final AnAction myAction;
  protected final Presentation myPresentation;

  public ActionButtonWithText(AnAction action, Presentation presentation, String place, Dimension minimumSize) {
    myAction = action;
    myPresentation = presentation;
    setMinimumSize(minimumSize);
  }

  protected int iconTextSpace() {
    return 0;
  }

  public Insets getMargins() {
    return new Insets(0, 0, 0, 0);
  }

  protected void updateToolTipText() {
    setToolTipText(myPresentation.getDescription());
  }
}
