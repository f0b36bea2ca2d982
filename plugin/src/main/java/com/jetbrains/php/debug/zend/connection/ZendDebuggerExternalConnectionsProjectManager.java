/*
 * A project-level service that schedules Zend Debugger connections arriving from outside through
 * the generic external-connections manager. For every connection it supplies the same
 * ZendDebuggerDriver singleton.
 */
package com.jetbrains.php.debug.zend.connection;

import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.debug.common.PhpDebugDriver;
import com.jetbrains.php.debug.connection.PhpDebugExternalConnectionsProjectManager;
import com.jetbrains.php.debug.zend.debugger.ZendDebuggerDriver;

import org.jetbrains.annotations.NotNull;

public class ZendDebuggerExternalConnectionsProjectManager
  extends PhpDebugExternalConnectionsProjectManager<ZendDebuggerConnection> {

  @Override
  protected PhpDebugDriver<ZendDebuggerConnection> getDriver(@NotNull final ZendDebuggerConnection connection) {
    // The connection argument is ignored, because one driver instance serves every connection.
    return ZendDebuggerDriver.INSTANCE;
  }

  /**
   * Fetches the per-project service; the external connection handler calls this to schedule each
   * incoming connection.
   */
  public static ZendDebuggerExternalConnectionsProjectManager getInstance(final Project project) {
    return ServiceManager.getService(project, ZendDebuggerExternalConnectionsProjectManager.class);
  }

  public ZendDebuggerExternalConnectionsProjectManager(@NotNull final Project project) {
    super(project);
  }
}
