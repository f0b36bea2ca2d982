/*
 * Runs remote PHP debug configurations. execute intercepts configurations with an empty server
 * name: it does not start a session, but turns on the project's external-connection accepter, or
 * reports that it is already running, and shows an information balloon with links. All other cases
 * fall back to the base runner. doExecute resolves the named server, picks the debug extension
 * from its debugger id, registers a session handler on that extension's debug server under the
 * configured session id, and starts an XDebug session whose process comes from
 * PhpDebugProcessFactory. The handler is removed when the session stops or when starting fails.
 */
package com.jetbrains.php.run.remoteDebug;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.impl.ConsoleViewImpl;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.runners.ProgramRunner;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.ide.BrowserUtil;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationListener;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.xdebugger.XDebugProcess;
import com.intellij.xdebugger.XDebugProcessStarter;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.XDebugSessionListener;
import com.intellij.xdebugger.XDebuggerManager;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.config.servers.PhpServer;
import com.jetbrains.php.debug.PhpDebugExtension;
import com.jetbrains.php.debug.PhpDebugUtil;
import com.jetbrains.php.debug.common.PhpDebugProcessFactory;
import com.jetbrains.php.debug.connection.PhpDebugConnectionManager;
import com.jetbrains.php.debug.connection.PhpDebugServer;
import com.jetbrains.php.debug.listener.PhpDebugExternalConnectionsAccepter;
import com.jetbrains.php.run.PhpDebugRunner;

import javax.swing.event.HyperlinkEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpRemoteDebugDebugRunner extends PhpDebugRunner<PhpRemoteDebugRunConfiguration> {

  /**
   * Help page opened by the balloon's "zero_config" link.
   */
  protected static final String ZERO_CONFIGURATION = "https://confluence.jetbrains.com/display/PhpStorm/Zero-configuration+Web+Application+Debugging+with+Xdebug+and+PhpStorm";

  public PhpRemoteDebugDebugRunner() {
    super(PhpRemoteDebugRunConfiguration.class);
  }

  @NotNull
  @Override
  public String getRunnerId() {
    // Id by which the platform tells this runner apart from others.
    return "PhpRemoteDebugRunner";
  }

  @Override
  protected void execute(@NotNull ExecutionEnvironment environment,
                         @Nullable ProgramRunner.Callback callback,
                         @NotNull RunProfileState state)
    throws ExecutionException {
    final RunProfile runProfile = environment.getRunProfile();
    // Only a PhpRemoteDebugRunConfiguration with an empty server name takes the zero-configuration
    // path; any other profile, or one with a server set, reaches super.execute below.
    if (runProfile instanceof PhpRemoteDebugRunConfiguration) {
      final PhpRemoteDebugRunConfiguration configuration = (PhpRemoteDebugRunConfiguration)runProfile;
      final PhpRemoteDebugRunConfiguration.Settings settings = configuration.getSettings();
      // isEmpty treats the Settings default of null and an empty string alike.
      if (StringUtil.isEmpty(settings.getServerName())) {
        final Project project = configuration.getProject();

        // Links in the balloon are told apart by their description: "zero_config" opens the help
        // page, and "stop" expires this notification, switches the accepter again and confirms
        // with a plain balloon that has no listener.
        final NotificationListener listener = new NotificationListener() {
          @Override
          public void hyperlinkUpdate(@NotNull final Notification notification,
                                      @NotNull final HyperlinkEvent event) {
            // Only clicks act; hover enter and exit events are ignored.
            if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
              final String url = event.getDescription();
              if ("zero_config".equals(url)) {
                BrowserUtil.browse(ZERO_CONFIGURATION, project);
              }
              else if ("stop".equals(url)) {
                notification.expire();
                PhpDebugExternalConnectionsAccepter.getInstance(project).doSwitch();
                final String message =
                  PhpBundle.message("PhpRemoteDebugRunConfigurationEditor.stop.zero.configuration");
                final String title =
                  PhpBundle.message("PhpRemoteDebugRunConfigurationEditor.stop.zero.configuration.title");

                PhpDebugUtil.showInformationBalloon(project, title, message, null);
              }
            }
          }
        };
        // If the accepter is already started, doSwitch is not called here, since that would switch
        // it off; the balloon only informs and offers the stop link.
        final boolean used = PhpDebugExternalConnectionsAccepter.getInstance(project).isStarted();
        if (used) {
          final String message = PhpBundle.message("PhpRemoteDebugRunConfigurationEditor.zero" +
                                                   ".configuration.is.already.used");
          final String title = PhpBundle.message("PhpRemoteDebugRunConfigurationEditor.zero" +
                                                 ".configuration.used.title");
          PhpDebugUtil.showInformationBalloon(project, title, message, listener);
        }
        else {
          // The accepter was not started, so doSwitch turns it on, and the message names the
          // configuration that did it.
          PhpDebugExternalConnectionsAccepter.getInstance(project).doSwitch();
          final String message = PhpBundle.message("PhpRemoteDebugRunConfigurationEditor.zero" +
                                                   ".configuration.used",
                                                   configuration.getName());
          final String title = PhpBundle.message("PhpRemoteDebugRunConfigurationEditor.zero.configuration.used" +
                                                 ".title");
          PhpDebugUtil.showInformationBalloon(project, title, message, listener);
        }

        // Returning here skips super.execute, so this run creates no debug session and no content
        // descriptor.
        return;
      }
    }
    super.execute(environment, callback, state);
  }

  @Override
  protected RunContentDescriptor doExecute(@NotNull PhpRemoteDebugRunConfiguration configuration,
                                           @NotNull RunProfileState state,
                                           @NotNull final ExecutionEnvironment env)
    throws ExecutionException {
    final Project project = configuration.getProject();

    final PhpRemoteDebugRunConfiguration.Settings runSettings = configuration.getSettings();

    final PhpProjectConfigurationFacade configurationFacade = PhpProjectConfigurationFacade.getInstance(project);
    // The server is looked up by the configured name; runs with an empty name never get here
    // because execute handles them.
    final PhpServer phpServer = configurationFacade.findServer(runSettings.getServerName());
    assert phpServer != null;
    final String serverName = phpServer.getName();
    assert serverName != null;
    final String debuggerId = phpServer.getDebuggerId();
    // Only Xdebug and Zend Debugger ids are accepted, and any other id fails before a debug server
    // is started.
    if (!PhpDebugUtil.isXDebug(debuggerId) && !PhpDebugUtil.isZendDebugger(debuggerId)) {
      throw new ExecutionException("Unknown debugger type");
    }
    final PhpDebugExtension debugExtension = PhpDebugUtil.getDebugExtensionByDebuggerId(debuggerId);
    final PhpDebugConnectionManager connectionsManager = debugExtension.createDebugConnectionManager();

    // From this registration on, the session id stays bound on the debug server until
    // unregisterSessionHandler runs, either in the session listener or in the catch below.
    final PhpDebugServer debugServer = debugExtension.startDebugServer(project);
    final String sessionId = runSettings.getSessionId();
    debugServer.registerSessionHandler(sessionId, true, connectionsManager);
    try {
      // Made before the session starts so the same console can go to the debug process and then be
      // added as an extra tab on the descriptor.
      final ConsoleView stdout = new ConsoleViewImpl(project, true);
      XDebugSession debugSession = XDebuggerManager.getInstance(project)
        .startSession(env, new XDebugProcessStarter() {
          @Override
          @NotNull
          public XDebugProcess start(@NotNull XDebugSession session) throws ExecutionException {
            // The handler is unregistered when the session stops, which frees the session id for
            // the next run.
            session.addSessionListener(new XDebugSessionListener() {
              @Override
              public void sessionStopped() {
                debugServer.unregisterSessionHandler(sessionId);
              }
            });
            return PhpDebugProcessFactory.forRemoteDebug(session, sessionId, connectionsManager, serverName,
                                                         debugExtension.getDebugDriver(), stdout);
          }
        });
      // Returns the session's descriptor with the stdout console attached as an extra tab.
      return PhpDebugUtil.addExternalStdoutTab(debugSession.getRunContentDescriptor(), stdout);
    }
    catch (ExecutionException e) {
      // If starting the session fails, the handler is removed before rethrowing, so a failed start
      // does not leave the session id registered.
      debugServer.unregisterSessionHandler(sessionId);
      throw e;
    }
  }
}
