/*
 * Starts a PHP debug session for an HTTP-request run configuration. It resolves the configured
 * server and its debugger extension, then registers a session handler on the debug server. Next it
 * sends the HTTP request, carrying a debug query, on a pooled thread while an XDebugSession is
 * opened to accept the debugger's connection back. The process handler is shared by both sides:
 * the request writes into its console, and its termination stops the session. The session handler
 * is unregistered when the session stops, or at once if starting the session throws.
 */
package com.jetbrains.php.run.httpRequest;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.Executor;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.impl.ConsoleViewImpl;
import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessTerminatedListener;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.xdebugger.DefaultDebugProcessHandler;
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
import com.jetbrains.php.debug.common.PhpDebugProcess;
import com.jetbrains.php.debug.common.PhpDebugProcessFactory;
import com.jetbrains.php.debug.connection.PhpDebugConnectionsManager;
import com.jetbrains.php.debug.connection.PhpDebugServer;
import com.jetbrains.php.run.PhpDebugRunner;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Debug runner bound to PhpHttpRequestRunConfiguration through the class passed to the superclass
 * constructor.
 */
public class PhpHttpRequestDebugRunner extends PhpDebugRunner<PhpHttpRequestRunConfiguration> {
  public PhpHttpRequestDebugRunner() {
    super(PhpHttpRequestRunConfiguration.class);
  }

  @NotNull
  @Override
  public String getRunnerId() {
    return "PhpHttpRequestDebugRunner";
  }

  @Override
  protected RunContentDescriptor doExecute(@NotNull final PhpHttpRequestRunConfiguration runConfiguration, @NotNull Executor executor, @NotNull final RunProfileState state, @Nullable RunContentDescriptor contentToReuse, @NotNull ExecutionEnvironment env) throws ExecutionException {
    final Project project = runConfiguration.getProject();

    PhpHttpRequestRunConfiguration.Settings settings = runConfiguration.getSettings();

    PhpProjectConfigurationFacade configurationFacade = PhpProjectConfigurationFacade.getInstance(project);
    final PhpServer server = configurationFacade.findServer(settings.getServerName());
    assert(server != null);

    final String serverName = server.getName();
    assert(serverName != null);
    
    final String debuggerId = server.getDebuggerId();
    
    // Only Xdebug and Zend Debugger ids are accepted, and the check runs before any debug server
    // is started or handler registered, so a rejected id leaves nothing to clean up.
    if (!PhpDebugUtil.isXDebug(debuggerId) && !PhpDebugUtil.isZendDebugger(debuggerId)) {
      throw new ExecutionException("Unknown debugger type");
    }

    final PhpDebugExtension debugExtension = PhpDebugUtil.getDebugExtensionByDebuggerId(debuggerId);

    final PhpDebugConnectionsManager connectionsManager = debugExtension.getDebugConnectionManager();
    final PhpDebugServer debugServer = debugExtension.startDebugServer(project);

    // The returned session id links the debug query sent with the request to the PhpDebugProcess
    // built below, and it is the key used for unregistering on every exit path.
    final String sessionId = debugServer.registerSessionHandler(false, connectionsManager);
    final boolean breakAtFirstLine = PhpProjectDebugConfiguration.getInstance(project).getState().isBreakAtFirstLine();
    // No operating-system process is launched; this handler carries console output from the
    // request thread and the termination signal that ends the debug session.
    final ProcessHandler processHandler = new DefaultDebugProcessHandler();
    ProcessTerminatedListener.attach(processHandler, project);
    final ConsoleViewImpl console = new ConsoleViewImpl(project, true);

    // The HTTP call blocks until the response arrives, so it runs off this thread; the server's
    // debugger connects back while the request is still in flight.
    ApplicationManager.getApplication().executeOnPooledThread(new Runnable() {
      @Override
      public void run() {
        runConfiguration.doExecute(processHandler, console, debugExtension.getDebugQuery(project, breakAtFirstLine, sessionId));
      }
    });

    try {
      final XDebugSession debugSession = XDebuggerManager.getInstance(project).startSession(this, env, contentToReuse, new XDebugProcessStarter() {
        @NotNull
        @Override
        public XDebugProcess start(@NotNull final XDebugSession session) throws ExecutionException {

          session.addSessionListener(new XDebugSessionAdapter() {
            @Override
            public void sessionStopped() {
              debugServer.unregisterSessionHandler(sessionId);
            }
          });

          // When the handler reports termination the session is stopped, which in turn fires
          // sessionStopped and unregisters the handler.
          processHandler.addProcessListener(new ProcessAdapter() {
            @Override
            public void processTerminated(ProcessEvent event) {
              session.stop();
            }
          });

          // The same console is passed to the debug process, so the response body and debugger
          // output share one view.
          PhpDebugProcess process = PhpDebugProcessFactory.forPhpUnitOnServer(session, sessionId, connectionsManager, serverName, console, debugExtension.getDebugDriver());
          return process;
        }
      });
      // Called after the session exists, so the listeners added inside start() are in place when
      // the handler begins reporting events.
      processHandler.startNotify();
      return debugSession.getRunContentDescriptor();
    }
    catch (ExecutionException e) {
      // Undo the registration here because the session listener that would normally do it was
      // never attached or will never fire.
      debugServer.unregisterSessionHandler(sessionId);
      throw e; // re-throw
    }
  }
}
