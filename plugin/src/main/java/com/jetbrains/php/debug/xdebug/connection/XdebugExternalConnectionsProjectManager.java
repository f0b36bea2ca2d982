/*
 * Project-level service that ties Xdebug connections to the generic
 * PhpDebugExternalConnectionsProjectManager. It is looked up through the project's ServiceManager,
 * and its only override resolves the debug driver for a connection.
 */
package com.jetbrains.php.debug.xdebug.connection;

import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.debug.common.PhpDebugDriver;
import com.jetbrains.php.debug.connection.PhpDebugExternalConnectionsProjectManager;
import com.jetbrains.php.debug.xdebug.debugger.XdebugDriver;

import org.jetbrains.annotations.NotNull;

public class XdebugExternalConnectionsProjectManager extends PhpDebugExternalConnectionsProjectManager<XdebugConnection> {

  /**
   * Returns the instance registered for this project, so each project has its own manager.
   */
  public static XdebugExternalConnectionsProjectManager getInstance(Project project) {
    return ServiceManager.getService(project, XdebugExternalConnectionsProjectManager.class);
  }

  public XdebugExternalConnectionsProjectManager(@NotNull Project project) {
    super(project);
  }

  @Override
  protected PhpDebugDriver<XdebugConnection> getDriver(@NotNull XdebugConnection ideConnection) {
    // The connection argument is ignored: every Xdebug connection gets the same shared
    // XdebugDriver.INSTANCE.
    return XdebugDriver.INSTANCE;
  }
}
