// Stand-in for the IDE platform's DiagramCreateNewNodeElementAction: a command that adds a member to a node's element.
package com.intellij.diagram.actions;

import com.intellij.diagram.DiagramBuilder;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;

import javax.swing.Icon;

public abstract class DiagramCreateNewNodeElementAction<T, C> extends AnAction {
  protected DiagramCreateNewNodeElementAction(String text, String description, Icon icon) {
    super(text, description, icon);
  }

  public abstract boolean isEnabledOn(T element);

  /** Asks what to create; null when the user cancelled. */
  public abstract C prepare(T element, DiagramBuilder builder);

  public abstract void execute(DiagramBuilder builder, C data, AnActionEvent e);

  public abstract String getActionName();

  @Override
  public void actionPerformed(AnActionEvent e) {
  }
}
