/*
 * Menu toggle for the project's "break at first line" debugger setting. It reads the flag from the
 * project debug configuration to show its checked state. When the user changes it, the action
 * writes the flag and then rebuilds all debug views so they reflect the new value.
 */
package com.jetbrains.php.debug.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.ToggleAction;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.debug.PhpDebugUtil;
import com.jetbrains.php.debug.PhpProjectDebugConfiguration;

public class PhpDebugBreakAtFirstLineToggleAction extends ToggleAction implements DumbAware {

  public PhpDebugBreakAtFirstLineToggleAction() {
    super(PhpBundle.message("PhpDebugBreakAtFirstLineToggleAction.text"));
  }

  @Override
  public void update(AnActionEvent e) {
    super.update(e);
    // Disabled when no project is in the event, since the setting lives per project.
    e.getPresentation().setEnabled(e.getProject() != null);
  }

  @Override
  public boolean isSelected(AnActionEvent e) {
    Project project = e.getProject();
    if (project != null) {
      // With no project the toggle shows as unchecked.
      return PhpProjectDebugConfiguration.getInstance(project).getState().isBreakAtFirstLine();
    }
    return false;
  }

  @Override
  public void setSelected(AnActionEvent e, boolean state) {
    Project project = e.getProject();
    if (project != null) {
      PhpProjectDebugConfiguration.getInstance(project).getState().setBreakAtFirstLine(state);
      // Rebuilding runs after the write, so the views pick up the new value.
      PhpDebugUtil.rebuildAllDebugViews(project);
    }
  }
}
