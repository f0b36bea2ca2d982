/*
 * Starts a remote PHP debug session for a configuration. It resolves the configured server and
 * accepts only Xdebug or Zend Debugger as its debugger. It then starts that debugger extension's
 * debug server and registers a handler for the configured session id, and only after that asks the
 * platform debugger manager for a session. The session's process comes from
 * PhpDebugProcessFactory.forRemoteDebug. The handler is removed when the session stops, or at once
 * if starting the session throws, so each registration is paired with one unregistration.
 */
package com.jetbrains.php.run.remoteDebug;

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
import com.jetbrains.php.debug.common.PhpDebugProcess;
import com.jetbrains.php.debug.common.PhpDebugProcessFactory;
import com.jetbrains.php.debug.connection.PhpDebugConnectionsManager;
import com.jetbrains.php.debug.connection.PhpDebugServer;
import com.jetbrains.php.run.PhpDebugRunner;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Runs only PhpRemoteDebugRunConfiguration, the class passed to the superclass constructor.
 */
public class PhpRemoteDebugDebugRunner extends PhpDebugRunner<PhpRemoteDebugRunConfiguration> {
  public PhpRemoteDebugDebugRunner() {
    super(PhpRemoteDebugRunConfiguration.class);
  }

  @NotNull
  public String getRunnerId() {
    return "PhpRemoteDebugRunner";
  }

  @Override
  protected RunContentDescriptor doExecute(@NotNull final PhpRemoteDebugRunConfiguration configuration,
                                           @NotNull final Executor executor,
                                           @NotNull final RunProfileState profileState,
                                           @Nullable final RunContentDescriptor contentToReuse,
                                           @NotNull ExecutionEnvironment env) throws ExecutionException {
    Project project = configuration.getProject();
    PhpRemoteDebugRunConfiguration.Settings settings = configuration.getSettings();
    // The server is found by the name stored in the settings. The following asserts expect both
    // the server and its name to be present, and they are checked only when the JVM runs with
    // assertions enabled.
    PhpServer server = PhpProjectConfigurationFacade.getInstance(project).findServer(settings.getServerName());
    assert server != null;
    final String serverName = server.getName();
    assert serverName != null;
    String debuggerId = server.getDebuggerId();

    // Any debugger id other than Xdebug or Zend Debugger stops the run here, before a debug server
    // is started or a handler is registered.
    if (!(PhpDebugUtil.isXDebug(debuggerId) || PhpDebugUtil.isZendDebugger(debuggerId))) {
      throw new ExecutionException("Unknown debugger type");
    }

    final PhpDebugExtension debugExtension = PhpDebugUtil.getDebugExtensionByDebuggerId(debuggerId);
    final PhpDebugConnectionsManager connectionsManager = debugExtension.getDebugConnectionManager();

    // The debug server and the connections manager both come from the extension matched to the
    // debugger id.
    final PhpDebugServer debugServer = debugExtension.startDebugServer(project);
    final String sessionId = settings.getSessionId();
    debugServer.registerSessionHandler(sessionId, true, connectionsManager);

    try {
      // The starter's start method receives the new session and adds the stop listener before
      // building the process, so the handler cleanup is in place as soon as the session exists.
      final XDebugSession debugSession = XDebuggerManager.getInstance(project).startSession(this, env, contentToReuse, new XDebugProcessStarter() {
        @NotNull
        public XDebugProcess start(@NotNull XDebugSession session) throws ExecutionException {
          session.addSessionListener(new XDebugSessionAdapter() {
            @Override
            public void sessionStopped() {
              debugServer.unregisterSessionHandler(sessionId);
            }
          });

          PhpDebugProcess process = PhpDebugProcessFactory.forRemoteDebug(session, sessionId, connectionsManager, serverName, debugExtension.getDebugDriver());
          return process;
        }
      });
      return debugSession.getRunContentDescriptor();
    }
    catch (ExecutionException e) {
      debugServer.unregisterSessionHandler(sessionId);
      throw e;
    }
  }
}
