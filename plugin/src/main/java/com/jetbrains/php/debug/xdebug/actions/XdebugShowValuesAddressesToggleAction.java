/*
 * Toggles whether Xdebug debug views show value addresses, keeping the flag in the project's debug
 * configuration state. isSelected reads that flag, and setSelected writes it and then rebuilds
 * every debug view of the project.
 */
package com.jetbrains.php.debug.xdebug.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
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

  public boolean isSelected(final AnActionEvent e) {
    final Project project = e.getData(PlatformDataKeys.PROJECT);
    // With no project in the event, the toggle reads as off and setSelected changes nothing.
    if (project != null) {
      return PhpProjectDebugConfiguration.getInstance(project).getState().isXDebugShowAddresses();
    }

    return false;
  }

  public void setSelected(final AnActionEvent e, final boolean state) {
    final Project project = e.getData(PlatformDataKeys.PROJECT);
    if (project != null) {
      PhpProjectDebugConfiguration.getInstance(project).getState().setXDebugShowAddresses(state);
      // Rebuilt after the flag is written, so the views render with the new value.
      PhpDebugUtil.rebuildAllDebugViews(project);
    }
  }
}
