/*
 * Starts a PHP debug session for an HTTP request run configuration. It looks up the configured
 * server, picks the Xdebug or Zend Debugger extension by the server's debugger id, starts that
 * extension's debug server and registers a session handler whose id is put into the debug query.
 * The request runs on a pooled thread while the IDE debug session starts. One shared process
 * handler links the two: when it terminates the session stops, and stopping the session
 * unregisters the handler.
 */
package com.jetbrains.php.run.httpRequest;

import com.intellij.execution.ExecutionException;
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

import org.jetbrains.annotations.NotNull;

public class PhpHttpRequestDebugRunner extends PhpDebugRunner<PhpHttpRequestRunConfiguration> {

  public PhpHttpRequestDebugRunner() {
    super(PhpHttpRequestRunConfiguration.class);
  }

  @Override
  @NotNull
  public String getRunnerId() {
    return "PhpHttpRequestDebugRunner";
  }

  @Override
  protected RunContentDescriptor doExecute(@NotNull final PhpHttpRequestRunConfiguration runConfiguration, @NotNull RunProfileState state, @NotNull final ExecutionEnvironment env) throws ExecutionException {
    final Project project = runConfiguration.getProject();
    final PhpHttpRequestRunConfiguration.Settings settings = runConfiguration.getSettings();
    PhpServer server = PhpProjectConfigurationFacade.getInstance(project).findServer(settings.getServerName());
    // The server named in the settings must exist; with assertions off, a missing server fails
    // with a NullPointerException on the next line.
    assert server != null;
    final String serverName = server.getName();
    assert serverName != null;
    String debuggerId = server.getDebuggerId();
    final PhpDebugExtension phpDebugExtension;
    // Only these two debugger kinds are supported; any other id aborts before a debug server is
    // started or anything is registered.
    if (PhpDebugUtil.isXDebug(debuggerId) || PhpDebugUtil.isZendDebugger(debuggerId)) {
      phpDebugExtension = PhpDebugUtil.getDebugExtensionByDebuggerId(debuggerId);
    } else {
      throw new ExecutionException("Unknown debugger type");
    }
    final PhpDebugConnectionManager connectionsManager = phpDebugExtension.createDebugConnectionManager();
    final PhpDebugServer debugServer = phpDebugExtension.startDebugServer(project);
    // This id goes into the debug query and is also the key for unregistering, so every exit path
    // after this point must unregister it.
    final String sessionId = debugServer.registerSessionHandler(false, connectionsManager);

    PhpProjectDebugConfiguration debugConfiguration = PhpProjectDebugConfiguration.getInstance(project);
    // Read once on the calling thread, so the query uses the setting as it is at launch.
    final boolean breakAtFirstLine = debugConfiguration.getState().isBreakAtFirstLine();
    // No operating system process is started; this handler is shared by the background request and
    // the debug session so that its termination can end the session.
    final ProcessHandler processHandler = new DefaultDebugProcessHandler();
    ProcessTerminatedListener.attach(processHandler, project);
    final ConsoleViewImpl console = new ConsoleViewImpl(project, true);

    // Sends the HTTP request with the debug query in the background while the debug session starts
    ApplicationManager.getApplication().executeOnPooledThread(() -> runConfiguration.doExecute(processHandler, console, phpDebugExtension.getDebugQuery(project, breakAtFirstLine, sessionId)));

    try {
      XDebugSession debugSession =
        XDebuggerManager.getInstance(project).startSession(env, new XDebugProcessStarter() {
          @Override
          @NotNull
          public XDebugProcess start(@NotNull final XDebugSession session) throws ExecutionException {
            // Removes the registration once the session ends for any reason.
            session.addSessionListener(new XDebugSessionListener() {
              @Override
              public void sessionStopped() {
                debugServer.unregisterSessionHandler(sessionId);
              }
            });
            processHandler.addProcessListener(new ProcessAdapter() {
              @Override
              public void processTerminated(@NotNull ProcessEvent event) {
                // When the request's handler terminates, the debug session is stopped too.
                session.stop();
              }
            });
            // The same console is passed in so the debug process and the request write to one
            // view.
            PhpDebugProcess process = PhpDebugProcessFactory.forPhpHttpRequest(session, sessionId, connectionsManager, serverName, console, phpDebugExtension.getDebugDriver());
            return process;
          }
        });
      // Called only after the session exists, so the termination listener added in start() is
      // already attached.
      processHandler.startNotify();
      return debugSession.getRunContentDescriptor();
    }
    catch (ExecutionException e) {
      // If the session fails to start, sessionStopped never fires, so the registration is removed
      // here before rethrowing.
      debugServer.unregisterSessionHandler(sessionId);
      throw e;
    }
  }
}
