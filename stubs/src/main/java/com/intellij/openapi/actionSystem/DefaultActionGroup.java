// Stand-in for the IDE platform's DefaultActionGroup: a list of actions.
package com.intellij.openapi.actionSystem;

import java.util.ArrayList;
import java.util.List;

public class DefaultActionGroup extends ActionGroup {
  private final List<AnAction> myActions = new ArrayList<>();

  public void remove(AnAction action) {
    myActions.remove(action);
  }

  public void add(AnAction action) {
    if (action != null) myActions.add(action);
  }

  public List<AnAction> getChildActionsOrStubs() {
    return myActions;
  }


  @Override
  public AnAction[] getChildren(AnActionEvent e) {
    return myActions.toArray(new AnAction[0]);
  }

  public DefaultActionGroup() {
  }

  public DefaultActionGroup(AnAction... actions) {
    for (AnAction action : actions) add(action);
  }

  /**
   * The popup flag is ignored here, so isPopup gives false; the platform keeps it.
   */
  public DefaultActionGroup(String name, boolean popup) {
    getTemplatePresentation().setText(name);
  }

  public void addSeparator() {
  }

  public void addAction(AnAction action) {
    add(action);
  }
}
