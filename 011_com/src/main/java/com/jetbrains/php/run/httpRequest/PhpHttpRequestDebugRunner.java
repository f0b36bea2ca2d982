/*
 * Starts a PHP debug session for an HTTP request run configuration. It resolves the configured
 * server and its debugger extension, starts an incoming debug connection server and registers a
 * session handler on it, then builds a debugger session whose process is tied to that handler. The
 * HTTP request carrying the debug query is sent on a pooled thread, after the
 * connection-initialization wait returns, and only if the session has not stopped by then. The
 * session handler is unregistered when the debug session stops, or when starting the session
 * throws an ExecutionException.
 */
package com.jetbrains.php.run.httpRequest;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.impl.ConsoleViewImpl;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessListener;
import com.intellij.execution.process.ProcessTerminatedListener;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.xdebugger.DefaultDebugProcessHandler;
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

public final class PhpHttpRequestDebugRunner extends PhpDebugRunner<PhpHttpRequestRunConfiguration> {
  private static final Logger LOG = Logger.getInstance(PhpHttpRequestDebugRunner.class);

  public PhpHttpRequestDebugRunner() {
    super(PhpHttpRequestRunConfiguration.class);
  }

  @Override
  @NotNull
  public String getRunnerId() {
    return "PhpHttpRequestDebugRunner";
  }

  @Override
  protected RunContentDescriptor doExecute(@NotNull final PhpHttpRequestRunConfiguration runConfiguration,
                                           @NotNull RunProfileState state,
                                           @NotNull final ExecutionEnvironment env) throws ExecutionException {
    final Project project = runConfiguration.getProject();
    final PhpHttpRequestRunConfiguration.Settings settings = runConfiguration.getSettings();
    // Looks up the server named in the run settings; the assertions state that both the server and
    // its name are expected to be present.
    final PhpServer server = PhpProjectConfigurationFacade.getInstance(project).findServer(settings.getServerName());
    assert server != null;
    final String serverName = server.getName();
    assert serverName != null;
    String debuggerId = server.getDebuggerId();
    // Only Xdebug and Zend Debugger ids go on; any other id fails the run before a debug server or
    // session is created.
    if (!PhpDebugUtil.isXDebug(debuggerId) && !PhpDebugUtil.isZendDebugger(debuggerId)) {
      throw new ExecutionException(PhpBundle.message("unknown.debugger.type"));
    }
    final PhpDebugExtension debugExtension = PhpDebugUtil.getDebugExtensionByDebuggerId(debuggerId);

    final PhpDebugConnectionManager connectionsManager = debugExtension.createDebugConnectionManager();
    final PhpDebugConnectionInitCallback initCallback = new PhpDebugConnectionInitCallback();
    final PhpIncomingDebugConnectionServer debugServer = debugExtension.startDebugServer(project, initCallback);
    // This session id links incoming debug connections to this run; it is passed to the debug
    // process, to the debug query and to both unregistration paths.
    final String sessionId = debugServer.registerSessionHandler(false, connectionsManager).getSessionId();

    // Read once here so the debug query built later on the pooled thread uses the setting as it
    // was at launch.
    final boolean breakAtFirstLine = PhpProjectDebugConfiguration.getInstance(project).getState().isBreakAtFirstLine();

    // A handler with no OS process behind it, so the console and termination events follow the
    // session rather than a running program.
    final ProcessHandler processHandler = new DefaultDebugProcessHandler();
    ProcessTerminatedListener.attach(processHandler, project);
    final ConsoleViewImpl console = new ConsoleViewImpl(project, true);
    try {
      final XDebugProcessStarter starter = new XDebugProcessStarter() {
        @NotNull
        public XDebugProcess start(@NotNull final XDebugSession session) {
          session.addSessionListener(new XDebugSessionListener() {
            @Override
            public void sessionStopped() {
              debugServer.unregisterSessionHandler(sessionId);
            }
          });
          // Terminating the handler stops the session, and the listener above then unregisters the
          // session handler.
          processHandler.addProcessListener(new ProcessListener() {
            public void processTerminated(@NotNull ProcessEvent event) {
              session.stop();
            }
          });
          return PhpDebugProcessFactory.forPhpHttpRequest(session, sessionId, connectionsManager, serverName, console, debugExtension.getDebugDriver());
        }
      };
      final XSessionStartedResult result = XDebuggerManager.getInstance(project).newSessionBuilder(starter).environment(env).startSession();
      // The HTTP request is sent only once the debug connection is up, so it runs off the calling thread
      ApplicationManager.getApplication().executeOnPooledThread(() -> {
        // Blocks the pooled thread until the callback passed to the debug server reports
        // initialization.
        initCallback.waitForInitialization(project, env);
        // If the session was stopped during the wait, no request is sent.
        if (!result.getSession().isStopped()) {
          if (LOG.isTraceEnabled()) {
            LOG.trace("Debug connection initialized. Sending HTTP Request.");
          }
          // The debug query built from the extension carries the session id and the
          // break-at-first-line flag, so the server side can match the request to this session.
          runConfiguration.doExecute(processHandler, console, debugExtension.getDebugQuery(project, breakAtFirstLine, sessionId));
        }
      });
      // Marks the handler as started so termination listeners, including the one that stops the
      // session, can fire.
      processHandler.startNotify();
      return result.getRunContentDescriptor();
    }
    catch (ExecutionException e) {
      // Releases the session handler registered above, because a session that failed to start may
      // never report stopping through its listener.
      debugServer.unregisterSessionHandler(sessionId);
      throw e;
    }
  }

}
