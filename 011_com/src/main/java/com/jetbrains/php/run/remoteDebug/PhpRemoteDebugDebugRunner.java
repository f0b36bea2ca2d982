/*
 * Starts a remote PHP debug session in which the debugger connects in to the IDE, rather than the
 * IDE launching a script. If the configuration names no server, it only switches on the
 * project-wide acceptor of external debug connections, shows a balloon and returns no descriptor.
 * Otherwise it resolves the server and picks the debug extension for the server's debugger id. It
 * then starts an incoming-connection server, registers a handler for the configured session id,
 * and builds a debugger session around a remote-debug process. The handler is removed when the
 * session stops or when starting it throws, and a connection-error callback stops the session
 * through a shared Ref.
 */
package com.jetbrains.php.run.remoteDebug;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.ProgramRunnerUtil;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.ide.BrowserUtil;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationListener;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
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
import com.jetbrains.php.debug.common.PhpDebugProcessFactory;
import com.jetbrains.php.debug.connection.PhpDebugConnectionManager;
import com.jetbrains.php.debug.listener.PhpDebugExternalConnectionsAccepter;
import com.jetbrains.php.run.PhpDebugRunner;
import com.jetbrains.php.util.connection.PhpIncomingDebugConnectionServer;

import javax.swing.event.HyperlinkEvent;

import org.jetbrains.annotations.NotNull;

public final class PhpRemoteDebugDebugRunner extends PhpDebugRunner<PhpRemoteDebugRunConfiguration> {
  private static final Logger LOG = Logger.getInstance(PhpRemoteDebugDebugRunner.class);
  /**
   * Opened in the browser when the balloon's "zero_config" hyperlink is clicked.
   */
  private static final String ZERO_CONFIGURATION = "https://www.jetbrains.com/help/phpstorm/zero-configuration-debugging.html";

  public PhpRemoteDebugDebugRunner() {
    super(PhpRemoteDebugRunConfiguration.class);
  }

  @Override
  @NotNull
  public String getRunnerId() {
    // Fixed id by which the platform tells this runner apart from other runners.
    return "PhpRemoteDebugRunner";
  }

  /**
   * Intercepts only a PhpRemoteDebugRunConfiguration whose server name is empty. Every other
   * profile, and every configuration with a server name, goes to the superclass.
   */
  @Override
  protected RunContentDescriptor doExecute(@NotNull final RunProfileState state,
                                           @NotNull final ExecutionEnvironment environment) throws ExecutionException {
    final RunProfile profile = environment.getRunProfile();
    if (profile instanceof PhpRemoteDebugRunConfiguration) {
      final PhpRemoteDebugRunConfiguration config = (PhpRemoteDebugRunConfiguration)profile;
      PhpRemoteDebugRunConfiguration.Settings settings = config.getSettings();
      // StringUtil.isEmpty treats null and "" alike, so an unset server name also takes this
      // branch.
      if (StringUtil.isEmpty(settings.getServerName())) {
        final Project project = config.getProject();
        // Serves both balloons below, whose bundle messages are expected to carry hyperlinks
        // described as "zero_config" or "stop". Any other description is ignored.
        final NotificationListener listener = new NotificationListener() {
          @Override
          public void hyperlinkUpdate(@NotNull final Notification notification, @NotNull HyperlinkEvent event) {
            // Only clicks act. Hover events (ENTERED or EXITED) fall through untouched.
            if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
              final String description = event.getDescription();
              if ("zero_config".equals(description)) {
                BrowserUtil.browse(ZERO_CONFIGURATION, project);
              } else if ("stop".equals(description)) {
                // The balloon is expired before toggling. doSwitch flips the acceptor's state, so
                // a second click on the same "stop" link would switch listening back on.
                notification.expire();
                PhpDebugExternalConnectionsAccepter.getInstance(project).doSwitch();
                final String title = PhpBundle.message("PhpRemoteDebugRunConfigurationEditor.stop.zero.configuration.title");
                final String message = PhpBundle.message("PhpRemoteDebugRunConfigurationEditor.stop.zero.configuration");
                PhpDebugUtil.showInformationBalloon(project, title, message, null);
              }
            }
          }
        };

        // When the acceptor is already listening, doSwitch is skipped because it would turn
        // listening off. The user is only told it is in use.
        final boolean isStarted = PhpDebugExternalConnectionsAccepter.getInstance(project).isStarted();
        if (isStarted) {
          final String title = PhpBundle.message("PhpRemoteDebugRunConfigurationEditor.zero.configuration.used.title");
          final String message = PhpBundle.message("PhpRemoteDebugRunConfigurationEditor.zero.configuration.is.already.used");
          PhpDebugUtil.showInformationBalloon(project, title, message, listener);
        } else {
          PhpDebugExternalConnectionsAccepter.getInstance(project).doSwitch();
          final String title = PhpBundle.message("PhpRemoteDebugRunConfigurationEditor.zero.configuration.used.title");
          final String message = PhpBundle.message("PhpRemoteDebugRunConfigurationEditor.zero.configuration.used", config.getName());
          PhpDebugUtil.showInformationBalloon(project, title, message, listener);
        }
        // A null descriptor means no run-content tab is opened for this launch.
        return null;
      }
    }

    return super.doExecute(state, environment);
  }

  /**
   * Reached only for configurations that name a server; the asserts below state that the name
   * resolves to a server with a name.
   */
  @Override
  protected RunContentDescriptor doExecute(@NotNull final PhpRemoteDebugRunConfiguration configuration,
                                           @NotNull RunProfileState state,
                                           @NotNull final ExecutionEnvironment env) throws ExecutionException {
    final Project project = configuration.getProject();
    final PhpRemoteDebugRunConfiguration.Settings settings = configuration.getSettings();
    final PhpServer server = PhpProjectConfigurationFacade.getInstance(project).findServer(settings.getServerName());
    assert server != null;
    final String serverName = server.getName();
    assert serverName != null;
    final String debuggerId = server.getDebuggerId();

    // Only debugger ids passing one of these two checks go on. Anything else fails before a debug
    // server is started or a handler registered.
    if (! PhpDebugUtil.isXDebug(debuggerId) && ! PhpDebugUtil.isZendDebugger(debuggerId)) {
      throw new ExecutionException(PhpBundle.message("unknown.debugger.type"));
    }
    final PhpDebugExtension debugExtension = PhpDebugUtil.getDebugExtensionByDebuggerId(debuggerId);

    // The same manager is given to the session handler and to the debug process, so connections
    // accepted by the server reach that process.
    final PhpDebugConnectionManager connectionsManager = debugExtension.createDebugConnectionManager();
    // Ref is needed because the lambda can only capture effectively final values, and the error
    // callback may run before the session exists. It is filled once startSession returns.
    final Ref<XDebugSession> startedSession = new Ref<>();

    // A null or empty error string means no failure, so the callback does nothing. Otherwise it
    // reports the error and stops the session if one has started.
    final PhpIncomingDebugConnectionServer debugServer = debugExtension.startDebugServer(project, cloudConnectionError -> {
      if (StringUtil.isNotEmpty(cloudConnectionError)) {
        ProgramRunnerUtil.handleExecutionError(project, env, new ExecutionException(cloudConnectionError), env.getRunProfile());
        XDebugSession session = startedSession.get();
        if (session != null) {
          if (LOG.isTraceEnabled()) {
            LOG.trace("Stopping debug session because connection to Xdebug Cloud failed");
          }
          session.stop();
        }
      }
    });
    final String sessionId = settings.getSessionId();
    // Registered before the session starts so an incoming connection carrying this session id
    // already has a handler to go to.
    debugServer.registerSessionHandler(sessionId, true, connectionsManager);
    try {
      XDebugProcessStarter processStarter = new XDebugProcessStarter() {
        @Override
        @NotNull
        public XDebugProcess start(@NotNull final XDebugSession session) {

          // Ties the handler's lifetime to the session: stopping the debugger frees the session id
          // on the debug server.
          session.addSessionListener(new XDebugSessionListener() {
            @Override
            public void sessionStopped() {
              debugServer.unregisterSessionHandler(sessionId);
            }
          });

          return PhpDebugProcessFactory.forRemoteDebug(session, sessionId, connectionsManager, serverName, debugExtension.getDebugDriver());
        }
      };

      // startSession calls processStarter.start, which adds the stop listener and creates the
      // process.
      XSessionStartedResult result = XDebuggerManager.getInstance(project).newSessionBuilder(processStarter)
        .environment(env).startSession();
      startedSession.set(result.getSession());
      return result.getRunContentDescriptor();
    }
    catch (final ExecutionException e) {
      // If starting fails, the stop listener may never run, so the handler is removed here before
      // rethrowing.
      debugServer.unregisterSessionHandler(sessionId);
      throw e;
    }
  }
}
