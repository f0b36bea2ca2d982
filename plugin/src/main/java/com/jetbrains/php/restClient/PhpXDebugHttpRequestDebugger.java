/*
 * Attaches a PHP Xdebug session to an HTTP client request and returns the session id, which is
 * then added to the request as an XDEBUG_SESSION cookie. To do this it starts an incoming debug
 * server and registers a session handler on it. It then blocks under a modal progress until the
 * init callback reports initialization, and starts an IDE debug session on the UI thread. Once
 * that session is running, termination of either the request's process handler or a
 * DefaultDebugProcessHandler stops it, and stopping unregisters the handler from the server. The
 * last run content descriptor is kept in a field and handed to the next session tab.
 */
package com.jetbrains.php.restClient;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessTerminatedListener;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Ref;
import com.intellij.util.ui.UIUtil;
import com.intellij.ws.http.request.debug.HttpRequestDebugger;
import com.intellij.ws.http.request.run.HttpClientRequestProcessHandler;
import com.intellij.ws.rest.client.RestClientRequest;
import com.intellij.xdebugger.DefaultDebugProcessHandler;
import com.intellij.xdebugger.XDebugProcess;
import com.intellij.xdebugger.XDebugProcessStarter;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.XDebugSessionListener;
import com.intellij.xdebugger.XDebuggerManager;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.debug.PhpDebugExtension;
import com.jetbrains.php.debug.PhpDebugUtil;
import com.jetbrains.php.debug.common.PhpDebugDriver;
import com.jetbrains.php.debug.common.PhpDebugProcess;
import com.jetbrains.php.debug.common.PhpDebugStrategy;
import com.jetbrains.php.debug.common.PhpLocalDebugStrategy;
import com.jetbrains.php.debug.connection.PhpDebugConnectionManager;
import com.jetbrains.php.debug.connection.PhpDebugPathExtractor;
import com.jetbrains.php.util.connection.PhpIncomingDebugConnectionServer;

import icons.RestClientIcons;

import org.jetbrains.annotations.NotNull;

public class PhpXDebugHttpRequestDebugger implements HttpRequestDebugger {

  /**
   * Written inside the process starter, and only when the debug process returns a non-null
   * descriptor, so an earlier value survives; it is read when the next session tab is started.
   */
  private RunContentDescriptor myRunContentDescriptor;
  private static final String SESSION_COOKIE_NAME = "XDEBUG_SESSION";

  public String getPresentableName() {
    return "PHP";
  }

  @Override
  public void startDebugSession(@NotNull Project project,
                                @NotNull RestClientRequest request,
                                @NotNull String hostName,
                                @NotNull HttpClientRequestProcessHandler executeProcessHandler) throws ExecutionException {
    // The returned cookie carries the id of the handler just registered on the debug server; it is
    // appended to the request's biscuits, so each call adds one more cookie.
    RestClientRequest.Biscuit cookies =
      startDebugSessionAndCreateCookies(project, hostName, executeProcessHandler);

    request.biscuits.add(cookies);
  }

  /**
   * Builds the session cookie after starting the session; for example, host "localhost" gives a
   * cookie named XDEBUG_SESSION with that session id as value, path "/" and domain "localhost".
   */
  @NotNull
  RestClientRequest.Biscuit startDebugSessionAndCreateCookies(@NotNull Project project,
                                                              @NotNull String hostName,
                                                              @NotNull HttpClientRequestProcessHandler processHandler)
    throws ExecutionException {
    String sessionId = startDebugSession(project, hostName, processHandler);

    RestClientRequest.Biscuit biscuit = new RestClientRequest.Biscuit();
    biscuit.setName(SESSION_COOKIE_NAME);
    biscuit.setValue(sessionId);
    biscuit.setPath("/");
    biscuit.setDomain(hostName);
    biscuit.setDate(-1);
    return biscuit;
  }

  @NotNull
  private String startDebugSession(@NotNull Project project,
                                   @NotNull @NlsSafe String sessionName,
                                   @NotNull HttpClientRequestProcessHandler processHandler)
    throws ExecutionException {

    // The same debugger id is passed to the debug process below, so lookup and process refer to
    // one extension.
    PhpDebugExtension debugExtension = PhpDebugUtil.getDebugExtensionByDebuggerId("php.debugger.XDebug");

    PhpDebugConnectionManager connectionsManager = debugExtension.createDebugConnectionManager();

    PhpHttpRequestDebugInitCallback initCallback = new PhpHttpRequestDebugInitCallback();
    PhpIncomingDebugConnectionServer debugServer = debugExtension.startDebugServer(project, initCallback);

    // This id links incoming connections to the handler; every exit path must unregister it,
    // either through the sessionStopped listener or the catch block.
    final String sessionId = debugServer.registerSessionHandler(false, connectionsManager).getSessionId();

    // This handler backs the session with no real process; ProcessTerminatedListener adds the
    // project's standard termination reporting to it.
    ProcessHandler debugProcessHandler = new DefaultDebugProcessHandler();
    ProcessTerminatedListener.attach(debugProcessHandler, project);

    // The caller waits here, with cancelling disabled, until initialization is reported, so the
    // IDE session is created only afterwards.
    ProgressManager.getInstance().runProcessWithProgressSynchronously(() -> initCallback.waitForInitialization(project),
                                                                      PhpBundle.message(
                                                                        "http.client.request.init.debug.connection.title"),
                                                                      false, project);
    // Session creation and tab display run on the UI thread; this method returns the session id
    // without waiting for that work to finish, and rethrows a start failure if that work already ran.
    Ref<ExecutionException> startError = new Ref<>();
    UIUtil.invokeLaterIfNeeded(() -> {
      try {
        XDebugProcessStarter processStarter = new XDebugProcessStarter() {
          @NotNull
          @Override
          public XDebugProcess start(@NotNull XDebugSession session) {
            // Stopping the session releases the id on the debug server, whichever way the stop was
            // triggered.
            session.addSessionListener(new XDebugSessionListener() {
              @Override
              public void sessionStopped() {
                debugServer.unregisterSessionHandler(sessionId);
              }
            });

            // One listener serves both handlers, so whichever process ends first stops the
            // session; a later stop call on an already stopped session follows from the same
            // listener.
            ProcessAdapter terminateListener = new ProcessAdapter() {
              @Override
              public void processTerminated(@NotNull ProcessEvent event) {
                session.stop();
              }
            };

            debugProcessHandler.addProcessListener(terminateListener);
            processHandler.addProcessListener(terminateListener);

            PhpDebugDriver driver = debugExtension.getDebugDriver();

            final PhpDebugPathExtractor pathExtractor = driver.createPathFromUrlExtractor();
            final PhpDebugStrategy debugStrategy = new PhpLocalDebugStrategy(session.getProject());

            PhpDebugProcess debugProcess = new PhpHttpRequestDebugProcess<>(session,
                                                                            sessionId, connectionsManager, driver, debugStrategy,
                                                                            pathExtractor, "php.debugger.XDebug");
            // A null descriptor leaves the field unchanged rather than clearing it.
            RunContentDescriptor runContentDescriptor = debugProcess.getRunContentDescriptor();
            if (runContentDescriptor != null) {
              myRunContentDescriptor = runContentDescriptor;
            }

            return debugProcess;
          }
        };

        XDebuggerManager.getInstance(project)
          .startSessionAndShowTab(sessionName, RestClientIcons.Rest_client_icon_small, myRunContentDescriptor, false, processStarter);

        // The request handler may already have been started elsewhere; the guard keeps startNotify
        // from running on it twice.
        if (!processHandler.isStartNotified()) {
          processHandler.startNotify();
        }
        debugProcessHandler.startNotify();
      }
      catch (ExecutionException e) {
        // No session exists to fire sessionStopped here, so the handler is unregistered directly
        // before the error is recorded for the caller.
        debugServer.unregisterSessionHandler(sessionId);
        startError.set(e);
      }
    });

    if (!startError.isNull()) {
      throw startError.get();
    }
    return sessionId;
  }
}
