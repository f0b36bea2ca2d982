// Stand-in for the IDE platform's CloseAction: closes a run tab.
package com.intellij.execution.ui.actions;

import com.intellij.execution.Executor;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;

public class CloseAction extends AnAction {
  private final RunContentDescriptor myDescriptor;

  public CloseAction(Executor executor, RunContentDescriptor descriptor, Project project) {
    super("Close", null, null);
    myDescriptor = descriptor;
  }

  @Override
  public void actionPerformed(AnActionEvent e) {
    // Only disposes the console, while the IDE's action removes the run tab.
    myDescriptor.getExecutionConsole().dispose();
  }
}
