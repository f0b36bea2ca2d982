/*
 * Launches a PHP script under the debugger. It resolves the project's interpreter and debug
 * extension, starts a debug server and registers a session handler on it, then builds a command
 * line whose environment carries that session id. An XDebug session is started, and its starter
 * creates the PHP debug process bound to the same id and connection manager. The script process is
 * started only after the session exists and its console is attached. Once the handler is
 * registered, any ExecutionException unregisters it before being rethrown.
 */
package com.jetbrains.php.run.script;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessTerminatedListener;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.xdebugger.XDebugProcess;
import com.intellij.xdebugger.XDebugProcessStarter;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.XDebuggerManager;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.config.commandLine.PhpCommandSettings;
import com.jetbrains.php.config.commandLine.PhpCommandSettingsBuilder;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.debug.PhpDebugExtension;
import com.jetbrains.php.debug.PhpProjectDebugConfiguration;
import com.jetbrains.php.debug.common.PhpDebugDriver;
import com.jetbrains.php.debug.common.PhpDebugProcess;
import com.jetbrains.php.debug.common.PhpDebugProcessFactory;
import com.jetbrains.php.debug.connection.PhpDebugConnectionManager;
import com.jetbrains.php.debug.connection.PhpDebugServer;
import com.jetbrains.php.run.PhpDebugRunner;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class PhpScriptDebugRunner extends PhpDebugRunner<PhpScriptRunConfiguration> {
  public PhpScriptDebugRunner() {
    super(PhpScriptRunConfiguration.class);
  }

  @Override
  @NotNull
  public String getRunnerId() {
    // Fixed identifier returned as this runner's id.
    return "PhpScriptDebugRunner";
  }

  @Override
  protected RunContentDescriptor doExecute(@NotNull final PhpScriptRunConfiguration runConfiguration,
                                           @NotNull final RunProfileState state,
                                           @NotNull final ExecutionEnvironment env) throws ExecutionException {
    final Project project = runConfiguration.getProject();
    final PhpProjectDebugConfiguration.State debugConfiguration = PhpProjectDebugConfiguration.getInstance(project).getState();
    // The state is assumed present; the assert is checked only when assertions are enabled.
    assert debugConfiguration != null;
    // Read once here and baked into the process environment by getDebugEnv, so it applies to this
    // launch only.
    final boolean breakAtFirstLine = debugConfiguration.isBreakAtFirstLine();

    final PhpInterpreter interpreter = PhpProjectConfigurationFacade.getInstance(project).getInterpreter();
    // Failing here happens before any debug server is started, so there is nothing to release.
    if (interpreter == null) {
      throw new ExecutionException(PhpCommandSettingsBuilder.INTERPRETER_NOT_FOUND_ERROR);
    }

    final PhpDebugExtension debugExtension =
      PhpProjectConfigurationFacade.getInstance(runConfiguration.getProject()).getInterpreterDebugExtension();

    if (debugExtension == null) {
      throw new ExecutionException(PhpBundle.message("debug.error.unknown.debugger.id"));
    }

    final PhpDebugServer debugServer = debugExtension.startDebugServer(project);
    final PhpDebugConnectionManager connectionsManager = debugExtension.createDebugConnectionManager();
    // The returned id links incoming debugger connections to connectionsManager; the same id goes
    // into the script's environment and into the debug process.
    final String sessionId = debugServer.registerSessionHandler(false, connectionsManager);
    try {
      final PhpCommandSettings command = new PhpCommandSettingsBuilder(project, interpreter).loadAndStartDebug().build();
      final Map<String, String> commandLineEnv = debugExtension.getDebugEnv(project, breakAtFirstLine, sessionId);
      // Merges the debug environment into the command together with the configured script,
      // settings and arguments.
      runConfiguration.fillCommandSettings(commandLineEnv, command);

      // The process is created here but does not run until startNotify below.
      final ProcessHandler processHandler = runConfiguration.createProcessHandler(project, command);
      // Reports the process exit code when it terminates.
      ProcessTerminatedListener.attach(processHandler, project);
      final XDebugSession debugSession = XDebuggerManager.getInstance(project).startSession(env, new XDebugProcessStarter() {
        @NotNull
        @Override
        public XDebugProcess start(@NotNull final XDebugSession session) {
          onSessionStart(session, debugServer, sessionId, connectionsManager, project, interpreter, processHandler);
          final PhpDebugDriver driver = debugExtension.getDebugDriver();
          // The command's path processor lets the debugger map paths between the script's command
          // line and the project.
          return PhpDebugProcessFactory.forPhpScript(project, session, sessionId, connectionsManager, driver, command.getPathProcessor());
        }
      });
      debugSession.getConsoleView().attachToProcess(processHandler);
      // Started after the console is attached, so the console receives output from the very
      // beginning.
      processHandler.startNotify();

      // The descriptor from the debug session is what the run framework displays.
      return debugSession.getRunContentDescriptor();
    } catch (ExecutionException e) {
      // the session could not be started, so release its handler on the debug server
      debugServer.unregisterSessionHandler(sessionId);
      throw e;
    }
  }
}
