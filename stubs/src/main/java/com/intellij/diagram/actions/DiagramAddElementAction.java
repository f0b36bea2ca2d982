// Stand-in for the IDE platform's DiagramAddElementAction: the diagram's "add element" command (no diagram view here).
package com.intellij.diagram.actions;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;

public class DiagramAddElementAction extends AnAction {
  @Override
  public void actionPerformed(AnActionEvent e) {
  }
}
