// Stand-in for the IDE platform's ActionGroup: a group of actions.
package com.intellij.openapi.actionSystem;

public abstract class ActionGroup extends AnAction {
  @Override
  public void actionPerformed(AnActionEvent e) {
  }

  public abstract AnAction[] getChildren(AnActionEvent e);
}
