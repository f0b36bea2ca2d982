// Stand-in for the IDE platform's CommonActionsManager: makes the shared expand-all and collapse-all actions.
package com.intellij.ide;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;

import javax.swing.JComponent;

/**
 * Actions just call the expander, ignoring the component, which the platform uses for shortcuts.
 */
public class CommonActionsManager {
  private static final CommonActionsManager INSTANCE = new CommonActionsManager();

  public static CommonActionsManager getInstance() {
    return INSTANCE;
  }

  public AnAction createExpandAllAction(TreeExpander expander, JComponent component) {
    return new AnAction() {
      @Override
      public void actionPerformed(AnActionEvent e) {
        expander.expandAll();
      }
    };
  }

  public AnAction createCollapseAllAction(TreeExpander expander, JComponent component) {
    return new AnAction() {
      @Override
      public void actionPerformed(AnActionEvent e) {
        expander.collapseAll();
      }
    };
  }
}
