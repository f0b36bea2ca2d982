/*
 * Starts a browser-driven debug session for a web-app run configuration. It resolves the
 * configured server and accepts only Xdebug or Zend Debugger as its debugger. It then starts an
 * incoming debug-connection server, registers a session handler and builds an XDebugSession whose
 * process is a remote debug process bound to that handler's session id. A pooled-thread task waits
 * on the init callback and then opens the browser with the debugger's query. The handler is
 * unregistered when the session stops, or right away if starting throws ExecutionException.
 */
package com.jetbrains.php.run.webApp;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.xdebugger.XDebugProcess;
import com.intellij.xdebugger.XDebugProcessStarter;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.XDebugSessionListener;
import com.intellij.xdebugger.XDebuggerManager;
import com.intellij.xdebugger.XSessionStartedResult;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.config.servers.PhpServer;
import com.jetbrains.php.debug.PhpDebugExtension;
import com.jetbrains.php.debug.PhpDebugUtil;
import com.jetbrains.php.debug.PhpProjectDebugConfiguration;
import com.jetbrains.php.debug.common.PhpDebugProcessFactory;
import com.jetbrains.php.debug.connection.PhpDebugConnectionManager;
import com.jetbrains.php.run.PhpDebugConnectionInitCallback;
import com.jetbrains.php.run.PhpDebugRunner;
import com.jetbrains.php.util.connection.PhpIncomingDebugConnectionServer;

import org.jetbrains.annotations.NotNull;

public final class PhpWebAppDebugRunner extends PhpDebugRunner<PhpWebAppRunConfiguration> {
  private static final Logger LOG = Logger.getInstance(PhpWebAppDebugRunner.class);

  @Override
  @NotNull
  public String getRunnerId() {
    return "PhpWebAppDebugRunner";
  }

  public PhpWebAppDebugRunner() {
    super(PhpWebAppRunConfiguration.class);
  }

  @Override
  protected RunContentDescriptor doExecute(@NotNull final PhpWebAppRunConfiguration configuration, @NotNull RunProfileState state,
                                           @NotNull final ExecutionEnvironment env)
    throws ExecutionException {
    final Project project = configuration.getProject();
    final PhpWebAppRunConfiguration.Settings settings = configuration.getSettings();
    // The configured name must resolve to a known server; the assert checks this only when
    // assertions are enabled.
    final PhpServer server = PhpProjectConfigurationFacade.getInstance(project).findServer(settings.getServerName());
    assert server != null;
    final String serverName = server.getName();
    assert serverName != null;
    final String debuggerId = server.getDebuggerId();
    // Any other debugger id fails here, before a debug server is started or a handler registered,
    // so there is nothing to release.
    if (!PhpDebugUtil.isXDebug(debuggerId) && !PhpDebugUtil.isZendDebugger(debuggerId)) {
      throw new ExecutionException(PhpBundle.message("unknown.debugger.type"));
    }
    final PhpDebugExtension debugExtension = PhpDebugUtil.getDebugExtensionByDebuggerId(debuggerId);
    final PhpDebugConnectionManager connectionsManager = debugExtension.createDebugConnectionManager();
    PhpDebugConnectionInitCallback initCallback = new PhpDebugConnectionInitCallback();
    // The same callback object is later awaited by the browser task, which is how opening the
    // browser waits on the debug server.
    final PhpIncomingDebugConnectionServer debugServer = debugExtension.startDebugServer(project, initCallback);
    // This one session id links the registered handler, the debug process and the browser query,
    // so all three must use the same value.
    final String sessionId = debugServer.registerSessionHandler(true, connectionsManager).getSessionId();
    // Read once, before the session starts, and captured by the browser task below.
    final boolean breakAtFirstLine = PhpProjectDebugConfiguration.getInstance(project).getState().isBreakAtFirstLine();
    try {
      XDebugProcessStarter debugProcessStarter = new XDebugProcessStarter() {
        @NotNull
        @Override
        public XDebugProcess start(@NotNull XDebugSession session) throws ExecutionException {
          // Ties the handler's lifetime to the session: stopping the debug session removes the
          // handler registered above.
          session.addSessionListener(new XDebugSessionListener() {
            @Override
            public void sessionStopped() {
              debugServer.unregisterSessionHandler(sessionId);
            }
          });
          // The process is built for remote debugging against the same connection manager the
          // handler was registered with, labelled with the server name.
          return PhpDebugProcessFactory
            .forRemoteDebug(session, sessionId, connectionsManager, serverName, debugExtension.getDebugDriver());
        }
      };
      final XDebuggerManager debuggerManager = XDebuggerManager.getInstance(project);
      final XSessionStartedResult session = debuggerManager.newSessionBuilder(debugProcessStarter).environment(env).startSession();
      // Open the browser only after the debug connection is ready and the session is still running
      ApplicationManager.getApplication().executeOnPooledThread(() -> {
        // Waiting on a pooled thread lets doExecute return the run content descriptor without
        // blocking on the debug connection.
        initCallback.waitForInitialization(project, env);
        // If the user stopped the session while waiting, no browser is opened.
        if (session.getSession().isStopped()) {
          return;
        }
        if (LOG.isTraceEnabled()) {
          LOG.trace("Debug connection initialized. Opening browser.");
        }
        // The debug query comes from the same session id, so the request the browser makes can be
        // matched to this session's handler.
        configuration.doExecute(debugExtension.getDebugQuery(project, breakAtFirstLine, sessionId));
      });
      return session.getRunContentDescriptor();
    }
    catch (ExecutionException e) {
      // Releases the handler registered above before rethrowing, so a failed start does not leave
      // it registered.
      debugServer.unregisterSessionHandler(sessionId);
      throw e;
    }
  }
}
