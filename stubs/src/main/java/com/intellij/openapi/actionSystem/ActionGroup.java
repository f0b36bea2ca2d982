// Stand-in for the IDE platform's ActionGroup: a group of actions.
package com.intellij.openapi.actionSystem;

public abstract class ActionGroup extends AnAction {
  private boolean myPopup;

  public ActionGroup() {
  }

  public ActionGroup(String shortName, boolean popup) {
    super(shortName);
    myPopup = popup;
  }

  public boolean isPopup() {
    return myPopup;
  }

  @Override
  public void actionPerformed(AnActionEvent e) {
  }

  public abstract AnAction[] getChildren(AnActionEvent e);
}
