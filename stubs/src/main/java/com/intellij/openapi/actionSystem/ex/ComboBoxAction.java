// Stand-in for the IDE platform's ComboBoxAction: a toolbar button that opens a popup of actions.
package com.intellij.openapi.actionSystem.ex;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.actionSystem.Presentation;

import javax.swing.JButton;
import javax.swing.JComponent;

/**
 * Unlike the platform, it opens no popup; its component is a plain JButton.
 */
public abstract class ComboBoxAction extends AnAction implements CustomComponentAction {
  protected abstract DefaultActionGroup createPopupActionGroup(JComponent button, DataContext context);

  @Override
  public void actionPerformed(AnActionEvent e) {
  }

  @Override
  public JComponent createCustomComponent(Presentation presentation, String place) {
    return new JButton(presentation.getText());
  }
}
