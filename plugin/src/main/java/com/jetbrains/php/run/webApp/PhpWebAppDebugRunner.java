/*
 * Starts a remote PHP debug session for a web application run configuration. It finds the
 * configured server, picks the debug extension for that server's debugger id, and registers a
 * session handler on the extension's debug server. It then builds a debug query carrying the new
 * session id and hands it to the configuration to launch. Finally it starts an IDE debug session
 * whose process is made for remote debugging. The session handler is released either when that
 * session stops or when starting it throws ExecutionException.
 */
package com.jetbrains.php.run.webApp;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.impl.ConsoleViewImpl;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.xdebugger.XDebugProcess;
import com.intellij.xdebugger.XDebugProcessStarter;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.XDebugSessionListener;
import com.intellij.xdebugger.XDebuggerManager;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.config.servers.PhpServer;
import com.jetbrains.php.debug.PhpDebugExtension;
import com.jetbrains.php.debug.PhpDebugUtil;
import com.jetbrains.php.debug.PhpProjectDebugConfiguration;
import com.jetbrains.php.debug.common.PhpDebugProcess;
import com.jetbrains.php.debug.common.PhpDebugProcessFactory;
import com.jetbrains.php.debug.connection.PhpDebugConnectionManager;
import com.jetbrains.php.debug.connection.PhpDebugServer;
import com.jetbrains.php.run.PhpDebugRunner;
import com.jetbrains.php.util.QueryString;

import org.jetbrains.annotations.NotNull;

/**
 * Bound to PhpWebAppRunConfiguration through the class passed to the superclass constructor.
 */
public class PhpWebAppDebugRunner extends PhpDebugRunner<PhpWebAppRunConfiguration> {
  public PhpWebAppDebugRunner() {
    super(PhpWebAppRunConfiguration.class);
  }

  @Override
  protected RunContentDescriptor doExecute(
      @NotNull PhpWebAppRunConfiguration configuration,
      @NotNull RunProfileState state,
      @NotNull ExecutionEnvironment env)
      throws ExecutionException {
    Project project = configuration.getProject();
    PhpWebAppRunConfiguration.Settings settings = configuration.getSettings();

    PhpServer server =
        PhpProjectConfigurationFacade.getInstance(project).findServer(settings.getServerName());
    // Assumes the server named in the settings exists; the configuration's checkConfiguration runs
    // the same server-name check.
    assert server != null;
    final String serverName = server.getName();
    assert serverName != null;

    String debuggerId = server.getDebuggerId();
    // Only Xdebug and Zend Debugger ids are accepted; any other id ends the run before a debug
    // server is started or a handler registered.
    if (!(PhpDebugUtil.isXDebug(debuggerId) || PhpDebugUtil.isZendDebugger(debuggerId))) {
      throw new ExecutionException("Unknown debugger type");
    }

    final PhpDebugExtension debugExtension = PhpDebugUtil.getDebugExtensionByDebuggerId(debuggerId);

    final PhpDebugConnectionManager connectionsManager =
        debugExtension.createDebugConnectionManager();

    final PhpDebugServer debugServer = debugExtension.startDebugServer(project);
    // The session id links the browser request, through the query, to this handler; every exit
    // path below must unregister it.
    String sessionId = debugServer.registerSessionHandler(true, connectionsManager);
    boolean breakAtFirstLine =
        PhpProjectDebugConfiguration.getInstance(project).getState().isBreakAtFirstLine();
    // Built before the browser opens, so the very first request already carries the session id and
    // the break-at-first-line choice.
    final QueryString query = debugExtension.getDebugQuery(project, breakAtFirstLine, sessionId);
    // opens the start page in the browser with the debug query attached
    configuration.doExecute(query);
    // The browser has already been launched here, so a failure below can only undo the handler
    // registration.
    try {
      // Created outside the starter so the same console is given both to the debug process and to
      // the extra tab on the returned descriptor.
      final ConsoleView stdout = new ConsoleViewImpl(project, true);
      XDebugSession debugSession =
          XDebuggerManager.getInstance(project)
              .startSession(
                  env,
                  new XDebugProcessStarter() {
                    @NotNull
                    public XDebugProcess start(@NotNull XDebugSession session)
                        throws ExecutionException {
                      // Added before the process is built, so stopping the session always releases
                      // the handler even if the process never connects.
                      session.addSessionListener(
                          new XDebugSessionListener() {
                            public void sessionStopped() {
                              debugServer.unregisterSessionHandler(sessionId);
                            }
                          });
                      final PhpDebugProcess process =
                          PhpDebugProcessFactory.forRemoteDebug(
                              session,
                              sessionId,
                              connectionsManager,
                              serverName,
                              debugExtension.getDebugDriver(),
                              stdout);
                      return process;
                    }
                  });
      return PhpDebugUtil.addExternalStdoutTab(debugSession.getRunContentDescriptor(), stdout);
    } catch (ExecutionException ex) {
      // Starting failed, so release the handler registered above, then rethrow so the caller sees
      // the original error.
      debugServer.unregisterSessionHandler(sessionId);
      throw ex;
    }
  }

  @NotNull
  public String getRunnerId() {
    return "PhpWebAppDebugRunner";
  }
}
