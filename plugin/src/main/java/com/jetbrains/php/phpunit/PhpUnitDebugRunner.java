/*
 * Runs PHPUnit tests under the PHP debugger for local run configurations. doExecute registers a
 * session on the debug server, builds the interpreter command with that session's debug
 * environment, and creates the process and test console. It then opens a debugger session whose
 * starter links a PHP test debug process to that console, and starts the process only after that.
 * If an ExecutionException is thrown after registration, the session is unregistered and any
 * created process is destroyed.
 */
package com.jetbrains.php.phpunit;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessTerminatedListener;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.xdebugger.XDebugProcess;
import com.intellij.xdebugger.XDebugProcessStarter;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.XDebuggerManager;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.config.commandLine.PhpCommandLinePathProcessor;
import com.jetbrains.php.config.commandLine.PhpCommandSettings;
import com.jetbrains.php.config.commandLine.PhpCommandSettingsBuilder;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.debug.PhpDebugExtension;
import com.jetbrains.php.debug.common.PhpDebugDriver;
import com.jetbrains.php.debug.common.PhpDebugProcess;
import com.jetbrains.php.debug.common.PhpDebugProcessFactory;
import com.jetbrains.php.debug.connection.PhpDebugConnectionManager;
import com.jetbrains.php.debug.connection.PhpDebugServer;
import com.jetbrains.php.run.PhpDebugRunner;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class PhpUnitDebugRunner extends PhpDebugRunner<PhpUnitLocalRunConfiguration> {

  public PhpUnitDebugRunner() {
    super(PhpUnitLocalRunConfiguration.class);
  }

  @NotNull
  public String getRunnerId() {
    return "PhpUnitDebugRunner";
  }

  @Override
  protected RunContentDescriptor doExecute(@NotNull final PhpUnitLocalRunConfiguration runConfiguration,
                                           @NotNull final RunProfileState state,
                                           @NotNull final ExecutionEnvironment env) throws ExecutionException {
    final Project project = runConfiguration.getProject();

    final PhpProjectConfigurationFacade facade = PhpProjectConfigurationFacade.getInstance(runConfiguration.getProject());
    final PhpDebugExtension debugExtension = facade.getInterpreterDebugExtension();
    // Without a debug extension there is no server to register with, so execution fails before any
    // state exists that would need cleanup.
    if (debugExtension == null) {
      throw new ExecutionException(PhpBundle.message("debug.error.unknown.debugger.id"));
    }
    final PhpDebugServer debugServer = debugExtension.startDebugServer(project);
    final PhpDebugConnectionManager connectionsManager = debugExtension.createDebugConnectionManager();
    // The returned session id ties this run to the server: it feeds the debug environment and the
    // debug process, and is unregistered on failure.
    final String sessionId = debugServer.registerSessionHandler(false, connectionsManager);
    // Stays null if the failure happens before the process exists, so the catch block destroys
    // only a handler that was actually created.
    ProcessHandler createdHandler = null;

    try {
      // Fetched inside the try so that a missing interpreter still unregisters the session already
      // registered above.
      final PhpInterpreter interpreter = PhpProjectConfigurationFacade.getInstance(project).getInterpreter();
      if (interpreter == null) {
        throw new ExecutionException(PhpCommandSettingsBuilder.INTERPRETER_NOT_FOUND_ERROR);
      }

      // Environment variables derived from the session id, passed into the command built on the
      // next line.
      final Map<String, String> commandLineEnv = debugExtension.getDebugEnv(project, false, sessionId);

      final PhpCommandSettings command = runConfiguration.createCommand(interpreter, commandLineEnv, true);
      final ProcessHandler processHandler = runConfiguration.createProcessHandler(project, command);
      createdHandler = processHandler;
      ProcessTerminatedListener.attach(processHandler, project);

      // One path processor is shared by the console properties and the debug process, so both map
      // paths the same way.
      final PhpCommandLinePathProcessor pathProcessor = command.getPathProcessor();

      final PhpUnitConsoleProperties properties =
        runConfiguration.createTestConsoleProperties(env.getExecutor(), pathProcessor);
      final ConsoleView console = PhpUnitExecutionUtil.createConsole(project, processHandler, properties);
      runConfiguration.notifyIfTestSuitIsEmpty(project, console, processHandler);


      final XDebugSession debugSession = XDebuggerManager.getInstance(project).
        startSession(env, new XDebugProcessStarter() {
          @NotNull
          public XDebugProcess start(@NotNull final XDebugSession session) {
            // Runs when the debugger creates the session; the base-class hook receives the server,
            // session id, connection manager, interpreter and process.
            onSessionStart(session, debugServer, sessionId, connectionsManager, project, interpreter, processHandler);

            PhpDebugDriver phpDebugDriver = debugExtension.getDebugDriver();
            PhpDebugProcess phpDebugProcess = PhpDebugProcessFactory.forPhpTests(session, sessionId, connectionsManager,
                                                                                 phpDebugDriver, console, pathProcessor);
            return phpDebugProcess;
          }
        });
      // The process is started only after the console and debug session exist, so its output and
      // debug connection arrive once they are set up.
      processHandler.startNotify();
      return debugSession.getRunContentDescriptor();
    } catch (ExecutionException e) {
      // Undoes the registration from before the try, since no debug session will claim this id.
      debugServer.unregisterSessionHandler(sessionId);
      if (createdHandler != null) {
        createdHandler.destroyProcess();
      }
      // Rethrown so the caller still sees the original failure after cleanup.
      throw e;
    }
  }
}
