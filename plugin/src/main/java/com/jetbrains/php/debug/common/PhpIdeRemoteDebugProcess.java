/*
 * Filters incoming connections for one named server before the base class attaches to them.
 * ignoreConnection checks each connection's file path for myServerName. A path under a skipped
 * path is reported to the user and rejected, a PHP info helper script is rejected silently, and
 * every other file is accepted. The shortest constructor builds its remote strategy from the same
 * server name, so filtering and strategy refer to one server.
 */
package com.jetbrains.php.debug.common;

import com.intellij.execution.ui.ConsoleView;
import com.intellij.openapi.project.Project;
import com.intellij.xdebugger.XDebugSession;
import com.jetbrains.php.debug.PhpDebugUtil;
import com.jetbrains.php.debug.connection.PhpDebugConnection;
import com.jetbrains.php.debug.connection.PhpDebugConnectionsManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Debug process for remote servers; skips connections for skipped paths and PHP info helper scripts.
 */
public class PhpIdeRemoteDebugProcess<S extends PhpDebugConnection> extends PhpIdeDebugProcess<S> {
  /**
   * Passed with each file path to the PhpDebugUtil checks; it is fixed at construction.
   */
  private final String myServerName;

  protected PhpIdeRemoteDebugProcess(@NotNull final XDebugSession session,
                                     @NotNull final String sessionId,
                                     @NotNull final PhpDebugConnectionsManager<S> manager,
                                     @NotNull final String serverName,
                                     @NotNull final PhpDebugDriver<S> driver,
                                     @NotNull final PhpDebugStrategy strategy,
                                     @Nullable final ConsoleView console) {
    this(session, sessionId, manager, serverName, driver, strategy, console, null);
  }

  protected PhpIdeRemoteDebugProcess(@NotNull final XDebugSession session,
                                     @NotNull final String sessionId,
                                     @NotNull final PhpDebugConnectionsManager<S> manager,
                                     @NotNull final String serverName,
                                     @NotNull final PhpDebugDriver<S> driver,
                                     @NotNull final PhpDebugStrategy strategy,
                                     @Nullable final ConsoleView console,
                                     @Nullable final ConsoleView externalStdoutConsole) {
    super(session, sessionId, manager, driver, strategy, console, externalStdoutConsole);
    myServerName = serverName;
  }

  /**
   * Uses a remote strategy that prints error output and doesn't stop the session on disconnect.
   */
  protected PhpIdeRemoteDebugProcess(@NotNull final XDebugSession session,
                                     @NotNull final String sessionId,
                                     @NotNull final PhpDebugConnectionsManager<S> manager,
                                     @NotNull final String serverName,
                                     @NotNull final PhpDebugDriver<S> driver) {
    // Both consoles are null in this form.
    this(session, sessionId, manager, serverName, driver,
         new PhpRemoteDebugStrategy(session.getProject(), serverName).setPrintErrorOutput(true).setStopSessionOnDisconnect(false),
         null);
  }

  @Override
  protected boolean ignoreConnection(@NotNull final S connection) {
    Project project = getSession().getProject();
    final String filePath = connection.getFilePath();
    // This check runs before the helper-script test, so a skipped file is reported even if it is
    // also a helper script.
    if (PhpDebugUtil.isUnderSkippedPath(project, myServerName, filePath)) {
      PhpDebugUtil.notifyAboutSkippedFile(project, filePath);
      return true;
    }
    // Helper scripts are dropped without a notification.
    if (PhpDebugUtil.isPhpInfoHelperScript(project, myServerName, filePath)) {
      return true;
    }
    // Any other file is connected and debugged by the base class.
    return false;
  }
}
