/*
 * Toggle with an icon that switches whether empty superglobals are hidden in the debugger views.
 * It reads and writes the hideEmptySuperglobals flag in the project debug configuration, then
 * rebuilds all debug views so the variable trees redraw. The project comes from the event's
 * PROJECT data key.
 */
package com.jetbrains.php.debug.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.actionSystem.ToggleAction;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.debug.PhpDebugUtil;
import com.jetbrains.php.debug.PhpProjectDebugConfiguration;

public class PhpDebugHideEmptySuperGlobalsToggleAction extends ToggleAction implements DumbAware {
  public final static String ID = "PhpDebugHideEmptySuperGlobals";

  public PhpDebugHideEmptySuperGlobalsToggleAction() {
    super(PhpBundle.message("PhpDebugHideEmptySuperGlobalsToggleAction.text"), null, PhpIcons.HIDE_EMPTY_SUPERGLOBALS);
  }

  @Override
  public boolean isSelected(AnActionEvent e) {
    // No update override disables this action, so without a project it shows unchecked and a click
    // has no effect.
    Project project = e.getData(PlatformDataKeys.PROJECT);
    if (project != null) {
      return PhpProjectDebugConfiguration.getInstance(project).getState().isHideEmptySuperglobals();
    }
    return false;
  }

  @Override
  public void setSelected(AnActionEvent e, boolean state) {
    Project project = e.getData(PlatformDataKeys.PROJECT);
    if (project != null) {
      PhpProjectDebugConfiguration.getInstance(project).getState().setHideEmptySuperglobals(state);
      // The rebuild must follow the write, otherwise the open variable trees keep showing the old
      // filtering.
      PhpDebugUtil.rebuildAllDebugViews(project);
    }
  }
}
