/*
 * Builds a PhpDebugProcess for each way a PHP debug session starts, pairing the session and driver
 * with a PhpDebugStrategy configured for that case. External connections pick a local or
 * remote-server strategy by whether a server name is given. Remote debug and HTTP requests always
 * use a remote-server strategy, scripts and tests take theirs from the command-line path
 * processor, and PHPUnit uses a local one. Flags on the strategy, such as stopping the session on
 * disconnect or allowing forced breaks, are set per entry point before the process is built.
 */
package com.jetbrains.php.debug.common;

import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.xdebugger.XDebugSession;
import com.jetbrains.php.config.commandLine.PhpCommandLinePathProcessor;
import com.jetbrains.php.debug.PhpDebugUtil;
import com.jetbrains.php.debug.connection.PhpDebugConnection;
import com.jetbrains.php.debug.connection.PhpDebugConnectionManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import com.jetbrains.php.debug.connection.PhpDebugConnectionsManager;

public final class PhpDebugProcessFactory {
  /**
   * Static factory methods only; the class is never instantiated.
   */
  private PhpDebugProcessFactory() {
  }

  public static <C extends PhpDebugConnection> PhpDebugProcess<C> forExternalConnection(@NotNull final XDebugSession session,
                                                                                        @Nullable String serverName,
                                                                                        @NotNull PhpDebugDriver<C> driver,
                                                                                        @NotNull final ConsoleView stdout) {
    PhpDebugStrategy strategy;
    // The server name alone picks the strategy: null gives a local strategy, and any other value
    // gives a remote-server strategy for that server.
    if (serverName == null) {
      strategy = new PhpLocalDebugStrategy(session.getProject());
    }
    else {
      strategy = new PhpRemoteServerDebugStrategy(session.getProject(), serverName);
    }
    // The setters return the strategy itself, so calls chain; an external session prints error
    // output and stops when the connection drops.
    strategy.setPrintErrorOutput(true).setStopSessionOnDisconnect(true);
    // The anonymous subclass hooks session initialization so the external stdout console is
    // attached as an extra tab once a run content descriptor exists. If there is no descriptor,
    // the tab is not added.
    return new PhpDebugProcess<C>(session, driver, strategy, null, stdout) {
      @Override
      public void sessionInitialized() {
        super.sessionInitialized();
        RunContentDescriptor descriptor = getRunContentDescriptor();
        if (descriptor != null) {
          PhpDebugUtil.addExternalStdoutTab(descriptor, stdout);
        }
      }
    };
  }

  /**
   * As above, for an external connection with no stdout console: no stdout tab is added.
   */
  public static <C extends PhpDebugConnection> PhpDebugProcess<C> forExternalConnection(@NotNull XDebugSession session,
                                                                                        @Nullable String serverName,
                                                                                        @NotNull PhpDebugDriver<C> driver) {
    PhpDebugStrategy strategy = serverName == null
                                ? new PhpLocalDebugStrategy(session.getProject())
                                : new PhpRemoteServerDebugStrategy(session.getProject(), serverName);
    strategy.setPrintErrorOutput(true).setStopSessionOnDisconnect(true);
    // Both consoles are null here, unlike the overload above, which also hands stdout to the
    // process.
    return new PhpDebugProcess<C>(session, driver, strategy, null, null);
  }

  public static <C extends PhpDebugConnection> PhpDebugProcess<C> forRemoteDebug(@NotNull XDebugSession session,
                                                                                 @NotNull String sessionId,
                                                                                 @NotNull PhpDebugConnectionManager<C> manager,
                                                                                 @NotNull String serverName,
                                                                                 @NotNull PhpDebugDriver<C> driver) {
    // Delegates with a null stdout console.
    return forRemoteDebug(session, sessionId, manager, serverName, driver, null);
  }

  public static <C extends PhpDebugConnection> PhpDebugProcess<C> forRemoteDebug(@NotNull XDebugSession session,
                                                                                 @NotNull String sessionId,
                                                                                 @NotNull PhpDebugConnectionManager<C> manager,
                                                                                 @NotNull String serverName,
                                                                                 @NotNull PhpDebugDriver<C> driver,
                                                                                 @Nullable ConsoleView stdout) {
    // The only factory here that turns stopping the session on disconnect off.
    PhpDebugStrategy strategy = new PhpRemoteServerDebugStrategy(session.getProject(), serverName).setPrintErrorOutput(true).setStopSessionOnDisconnect(false);
    // The stdout console goes in the last argument slot; forPhpHttpRequest instead puts its
    // console in the slot before it and null last.
    return new PhpIdeRemoteDebugProcess<C>(session, sessionId, manager, serverName, driver, strategy, null, stdout);
  }

  /**
   * Debug process for sending request to PHP script to a server.
   */
  public static <C extends PhpDebugConnection> PhpDebugProcess<C> forPhpHttpRequest(@NotNull XDebugSession session,
                                                                                    @NotNull String sessionId,
                                                                                    @NotNull PhpDebugConnectionManager<C> connectionsManager,
                                                                                    @NotNull String serverName,
                                                                                    @Nullable ConsoleView executionConsole,
                                                                                    @NotNull PhpDebugDriver<C> driver) {
    PhpDebugStrategy strategy = new PhpRemoteServerDebugStrategy(session.getProject(), serverName).setPrintErrorOutput(true).setStopSessionOnDisconnect(true);
    // executionConsole occupies the slot where forRemoteDebug passes null, and the stdout slot is
    // null.
    return new PhpIdeRemoteDebugProcess<C>(session, sessionId, connectionsManager, serverName, driver, strategy, executionConsole, null);
  }

  public static <C extends PhpDebugConnection> PhpDebugProcess<C> forPhpScript(@NotNull Project project,
                                                                               @NotNull XDebugSession session,
                                                                               @NotNull String sessionId,
                                                                               @NotNull PhpDebugConnectionManager<C> manager,
                                                                               @NotNull PhpDebugDriver<C> driver,
                                                                               @NotNull PhpCommandLinePathProcessor pathProcessor) {
    // The strategy comes from the path processor and keeps whatever flags it was created with; no
    // console is passed.
    return new PhpIdeDebugProcess<C>(session, sessionId, manager, driver, pathProcessor.createDebugStrategy(project), null);
  }

  public static <C extends PhpDebugConnection> PhpDebugProcess<C> forPhpTests(@NotNull XDebugSession session,
                                                                              @NotNull String sessionId,
                                                                              @NotNull PhpDebugConnectionManager<C> manager,
                                                                              @NotNull PhpDebugDriver<C> driver,
                                                                              @NotNull ConsoleView console,
                                                                              @NotNull PhpCommandLinePathProcessor pathProcessor) {
    PhpDebugStrategy strategy = pathProcessor.createDebugStrategy(session.getProject());
    // Apart from passing the console, this differs from forPhpScript only in disabling forced
    // breaks on the processor's strategy.
    strategy.setAllowToForceBreak(false);
    return new PhpIdeDebugProcess<C>(session, sessionId, manager, driver, strategy, console);
  }

  public static <C extends PhpDebugConnection> PhpDebugProcess<C> forPhpUnit(@NotNull XDebugSession session,
                                                                             @NotNull String sessionId,
                                                                             @NotNull PhpDebugConnectionsManager<C> phpTunableDebugConnectionsManager,
                                                                             @NotNull PhpDebugDriver<C> debugDriver,
                                                                             @NotNull final ConsoleView console) {
    // Always a local strategy with forced breaks off, and the manager is a
    // PhpDebugConnectionsManager rather than a PhpDebugConnectionManager.
    final PhpDebugStrategy debugStrategy = new PhpLocalDebugStrategy(session.getProject());
    debugStrategy.setAllowToForceBreak(false);
    return new PhpIdeDebugProcess<C>(session, sessionId, phpTunableDebugConnectionsManager, debugDriver, debugStrategy, console);
  }
}
