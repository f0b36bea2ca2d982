/*
 * A link shown in a debugger tree node that opens the advanced path-mapping dialog for one remote
 * file on a named server. onClick looks the server up by name at click time, and if none is
 * configured under that name the click does nothing.
 */
package com.jetbrains.php.debug.common;

import com.intellij.openapi.project.Project;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.xdebugger.frame.XDebuggerTreeNodeHyperlink;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.config.servers.PhpServer;
import com.jetbrains.php.debug.ui.PhpMappingAdvancedResolveDialog;
import com.jetbrains.php.ui.PhpUiUtil;

import java.awt.event.MouseEvent;

import org.jetbrains.annotations.NotNull;

public class PhpEditMappingsHyperlink extends XDebuggerTreeNodeHyperlink {

  private final Project myProject;
  private final String myServerName;
  private final String myRemoteFilePath;
  private final Runnable myReloader;

  /**
   * Package-private, so only classes in this package can create the link; its label comes from the
   * bundle key for editing path mappings.
   */
  PhpEditMappingsHyperlink(@NotNull Project project, @NotNull String serverName, @NotNull String remoteFilePath, Runnable reloader) {
    super(PhpBundle.message("debug.edit.path.mappings"));

    myProject = project;
    myServerName = serverName;
    myRemoteFilePath = remoteFilePath;
    myReloader = reloader;
  }

  @NotNull
  @Override
  public SimpleTextAttributes getTextAttributes() {
    return SimpleTextAttributes.LINK_ATTRIBUTES;
  }

  @Override
  public void onClick(MouseEvent event) {
    PhpServer server = PhpProjectConfigurationFacade.getInstance(myProject).findServer(myServerName);
    if (server != null) {

      PhpMappingAdvancedResolveDialog dialog = new PhpMappingAdvancedResolveDialog(myProject, myRemoteFilePath, server);
      PhpUiUtil.show(dialog);
      // The reloader runs only after the dialog closes with OK, so cancelling leaves the node as
      // it was.
      if (dialog.isOK()) {
        myReloader.run();
      }
    }
  }
}
