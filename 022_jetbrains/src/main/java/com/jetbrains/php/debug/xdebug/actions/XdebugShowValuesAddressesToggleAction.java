/*
 * Toggles whether Xdebug value addresses are shown, keeping the flag in the project's debug
 * configuration state. Reading and writing both go through that state, and each change rebuilds
 * all debug views for the project. Without a project in the event, the toggle reads as off and
 * ignores clicks. DumbAware lets it stay usable while indexing runs.
 */
package com.jetbrains.php.debug.xdebug.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.ToggleAction;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.debug.PhpDebugUtil;
import com.jetbrains.php.debug.PhpProjectDebugConfiguration;

public class XdebugShowValuesAddressesToggleAction extends ToggleAction implements DumbAware {
  public static final String ID = "XdebugShowValuesAddresses";

  public XdebugShowValuesAddressesToggleAction() {
    super(PhpBundle.message("XdebugShowValuesAddressesToggleAction.text"), null, PhpIcons.SHOW_VALUES_ADDRESSES);
  }

  @Override
  public boolean isSelected(AnActionEvent e) {
    Project project = e.getData(CommonDataKeys.PROJECT);
    if (project != null) {
      return PhpProjectDebugConfiguration.getInstance(project).getState().isXDebugShowAddresses();
    }
    return false;
  }

  @Override
  public void setSelected(AnActionEvent e, boolean b) {
    Project project = e.getData(CommonDataKeys.PROJECT);
    if (project != null) {
      PhpProjectDebugConfiguration.getInstance(project).getState().setXDebugShowAddresses(b);
      // Rebuilds the debug views so the new setting also applies to values already on screen.
      PhpDebugUtil.rebuildAllDebugViews(project);
    }
  }
}
