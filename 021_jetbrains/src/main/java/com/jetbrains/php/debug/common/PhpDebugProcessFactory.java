/*
 * Builds PhpDebugProcess instances for the different ways a PHP debug session starts, pairing a
 * driver with a path-resolution strategy. All methods but forRemoteDebug create a local or remote
 * strategy, adjust its flags through the chained setters, and pass it, with an optional console,
 * to one of three process classes. Methods taking a sessionId and connections manager create
 * PhpIdeDebugProcess or PhpIdeRemoteDebugProcess, while forExternalConnection builds the base
 * PhpDebugProcess.
 */
package com.jetbrains.php.debug.common;

import com.intellij.execution.ui.ConsoleView;
import com.intellij.xdebugger.XDebugSession;
import com.jetbrains.php.debug.connection.PhpDebugConnection;
import com.jetbrains.php.debug.connection.PhpDebugConnectionsManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpDebugProcessFactory {

  /**
   * Holds only static factory methods; the private constructor keeps it from being instantiated.
   */
  private PhpDebugProcessFactory() {
  }

  /**
   * A null serverName selects a local strategy and any name selects a remote one bound to that
   * server, so serverName "web" gives PhpRemoteDebugStrategy(project, "web"); either way error
   * output is printed and the session stops on disconnect.
   */
  public static <C extends PhpDebugConnection> PhpDebugProcess<C> forExternalConnection(@NotNull XDebugSession session,
                                                                                        @Nullable String serverName,
                                                                                        @NotNull PhpDebugDriver<C> debugDriver) {
    final PhpDebugStrategy debugStrategy = serverName == null ? new PhpLocalDebugStrategy(session.getProject())
                                                              : new PhpRemoteDebugStrategy(session.getProject(), serverName);
    debugStrategy.setPrintErrorOutput(true).setStopSessionOnDisconnect(true);
    return new PhpDebugProcess<C>(session, debugDriver, debugStrategy, null);
  }

  public static <C extends PhpDebugConnection> PhpDebugProcess<C> forRemoteDebug(@NotNull XDebugSession session,
                                                                                 @NotNull String sessionId,
                                                                                 @NotNull PhpDebugConnectionsManager<C> connectionsManager,
                                                                                 @NotNull String serverName,
                                                                                 @NotNull PhpDebugDriver<C> debugDriver) {
    // Passes no strategy or console, so whatever strategy PhpIdeRemoteDebugProcess builds itself
    // applies, unlike forPhpUnitOnServer, which supplies its own.
    return new PhpIdeRemoteDebugProcess<C>(session, sessionId, connectionsManager, serverName, debugDriver);
  }

  public static <C extends PhpDebugConnection> PhpDebugProcess<C> forPhpUnitOnServer(@NotNull XDebugSession session,
                                                                                         @NotNull String sessionId,
                                                                                         @NotNull PhpDebugConnectionsManager<C> connectionsManager,
                                                                                         @NotNull String serverName,
                                                                                         @Nullable ConsoleView executionConsole,
                                                                                         @NotNull PhpDebugDriver<C> debugDriver) {
    final PhpDebugStrategy debugStrategy = new PhpRemoteDebugStrategy(session.getProject(), serverName);
    // Same flags as an external remote connection plus force break turned off, so
    // isAllowToForceBreak reports false for server test runs; executionConsole may be null.
    debugStrategy.setPrintErrorOutput(true).setStopSessionOnDisconnect(true).setAllowToForceBreak(false);
    return new PhpIdeRemoteDebugProcess<C>(session, sessionId, connectionsManager, serverName, debugDriver, debugStrategy, executionConsole);
  }

  public static <C extends PhpDebugConnection> PhpDebugProcess<C> forPhpScript(@NotNull XDebugSession session,
                                                                               @NotNull String sessionId,
                                                                               @NotNull PhpDebugConnectionsManager<C> phpTunableDebugConnectionsManager,
                                                                               @NotNull PhpDebugDriver<C> debugDriver) {
    // No setters are called, so the local strategy keeps its flags as constructed, with base
    // defaults of no error printing, stop on disconnect and force break allowed; no console is
    // passed.
    return new PhpIdeDebugProcess<C>(session, sessionId, phpTunableDebugConnectionsManager, debugDriver,
                                     new PhpLocalDebugStrategy(session.getProject()), null);
  }

  public static <C extends PhpDebugConnection> PhpDebugProcess<C> forPhpUnit(@NotNull XDebugSession session,
                                                                             @NotNull String sessionId,
                                                                             @NotNull PhpDebugConnectionsManager<C> phpTunableDebugConnectionsManager,
                                                                             @NotNull PhpDebugDriver<C> debugDriver,
                                                                             @NotNull final ConsoleView console) {
    final PhpDebugStrategy debugStrategy = new PhpLocalDebugStrategy(session.getProject());
    // Differs from forPhpScript only by disabling force break and passing the required console
    // instead of null.
    debugStrategy.setAllowToForceBreak(false);
    return new PhpIdeDebugProcess<C>(session, sessionId, phpTunableDebugConnectionsManager, debugDriver, debugStrategy, console);
  }
}
