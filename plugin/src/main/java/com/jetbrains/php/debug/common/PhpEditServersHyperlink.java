/*
 * A debugger tree link that opens the PHP servers settings page for the project and, if the user
 * confirms the dialog, runs the reloader so the node can retry.
 */
package com.jetbrains.php.debug.common;

import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.Project;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.xdebugger.frame.XDebuggerTreeNodeHyperlink;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.servers.PhpServersConfigurable;

import java.awt.event.MouseEvent;

import org.jetbrains.annotations.NotNull;

public class PhpEditServersHyperlink extends XDebuggerTreeNodeHyperlink {

  private final Project myProject;
  private final Runnable myReloader;

  PhpEditServersHyperlink(@NotNull Project project, Runnable reloader) {
    super(PhpBundle.message("debug.configure.servers"));

    myProject = project;
    myReloader = reloader;
  }

  @NotNull
  @Override
  public SimpleTextAttributes getTextAttributes() {
    return SimpleTextAttributes.LINK_ATTRIBUTES;
  }

  @Override
  public void onClick(MouseEvent event) {
    // editConfigurable returns true only when the settings dialog is confirmed, so cancelling
    // skips the reload.
    if (ShowSettingsUtil.getInstance().editConfigurable(myProject, new PhpServersConfigurable(myProject))) {
      myReloader.run();
    }
  }
}
