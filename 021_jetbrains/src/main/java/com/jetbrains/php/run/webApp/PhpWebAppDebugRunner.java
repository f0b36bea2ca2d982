/*
 * Debugs a PHP web application by opening it in a browser with a debug query and attaching an IDE
 * debug session to the incoming connection. It first resolves the configured server and accepts
 * only the Xdebug or Zend Debugger ids. The matching debug extension starts its debug server,
 * which registers a session handler and returns the session id that links the browser request to
 * this session. The browser is opened before the debug session starts. The handler is unregistered
 * when the session stops, or straight away if the session cannot be started.
 */
package com.jetbrains.php.run.webApp;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.Executor;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.xdebugger.XDebugProcess;
import com.intellij.xdebugger.XDebugProcessStarter;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.XDebugSessionAdapter;
import com.intellij.xdebugger.XDebuggerManager;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.config.servers.PhpServer;
import com.jetbrains.php.debug.PhpDebugExtension;
import com.jetbrains.php.debug.PhpDebugUtil;
import com.jetbrains.php.debug.PhpProjectDebugConfiguration;
import com.jetbrains.php.debug.common.PhpDebugProcessFactory;
import com.jetbrains.php.debug.connection.PhpDebugConnectionsManager;
import com.jetbrains.php.debug.connection.PhpDebugServer;
import com.jetbrains.php.run.PhpDebugRunner;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("ComponentNotRegistered")
public class PhpWebAppDebugRunner extends PhpDebugRunner<PhpWebAppRunConfiguration> {
  /**
   * Identifier under which the platform knows this runner.
   */
  @NotNull
  public String getRunnerId() {
    return "PhpWebAppDebugRunner";
  }

  public PhpWebAppDebugRunner() {
    // Passing the class to the superclass limits this runner to web application configurations.
    super(PhpWebAppRunConfiguration.class);
  }

  @Override
  protected RunContentDescriptor doExecute(@NotNull PhpWebAppRunConfiguration configuration,
                                           @NotNull final Executor executor,
                                           @NotNull final RunProfileState state,
                                           @Nullable RunContentDescriptor contentToReuse,
                                           @NotNull final ExecutionEnvironment env)
    throws ExecutionException {

    final Project project = configuration.getProject();

    final PhpWebAppRunConfiguration.Settings settings = configuration.getSettings();
    final PhpServer server = PhpProjectConfigurationFacade.getInstance(project).findServer(settings.getServerName());
    // These assertions assume the server name saved in the settings still resolves to a server
    // that has a name.
    assert server != null;
    final String serverName = server.getName();
    assert serverName != null;

    final String debuggerId = server.getDebuggerId();
    // Any other debugger id fails here, before a debug server is started or a handler is
    // registered, so nothing needs releasing.
    if (!(PhpDebugUtil.isXDebug(debuggerId) || PhpDebugUtil.isZendDebugger(debuggerId))) {
      throw new ExecutionException("Unknown debugger type");
    }
    final PhpDebugExtension debugExtension = PhpDebugUtil.getDebugExtensionByDebuggerId(debuggerId);

    final PhpDebugConnectionsManager connectionsManager = debugExtension.getDebugConnectionManager();

    final PhpDebugServer debugServer = debugExtension.startDebugServer(project);

    // The returned session id goes into the browser query and into the debug process, which is how
    // an incoming connection is matched to this session.
    final String sessionId = debugServer.registerSessionHandler(true, connectionsManager);

    boolean breakAtFirstLine = PhpProjectDebugConfiguration.getInstance(project).getState().isBreakAtFirstLine();
    // The browser opens now, with a query built from the break-at-first-line option and the
    // session id, before the debug session below exists.
    configuration.doExecute(debugExtension.getDebugQuery(project, breakAtFirstLine, sessionId));

    try {
      final XDebugSession debugSession = XDebuggerManager.getInstance(project).startSession(this, env, contentToReuse,
                                                                                            new XDebugProcessStarter() {
        @NotNull
        public XDebugProcess start(@NotNull XDebugSession session) throws ExecutionException {
          // Releases the handler once the session stops so the session id no longer accepts
          // connections.
          session.addSessionListener(new XDebugSessionAdapter() {
            @Override
            public void sessionStopped() {
              debugServer.unregisterSessionHandler(sessionId);
            }
          });

          // The remote debug process waits on the same connections manager and session id and is
          // labelled with the resolved server's name.
          return PhpDebugProcessFactory.forRemoteDebug(session, sessionId, connectionsManager, serverName, debugExtension.getDebugDriver());
        }
      });
      return debugSession.getRunContentDescriptor();
    }
    catch (ExecutionException e) {
      // If the session fails to start, no stop listener was ever added, so the handler is released
      // here before rethrowing.
      debugServer.unregisterSessionHandler(sessionId);
      throw e;
    }
  }
}
