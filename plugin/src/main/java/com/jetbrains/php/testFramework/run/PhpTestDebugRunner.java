/*
 * Starts a PHP test run under the debugger, joining the test process, its test-results console and
 * a debug session. A session handler is registered with the debug server first. Its id goes into
 * the environment of the test command, and the same id is used for the debug process created when
 * the session starts. The process is started only after the debug session has been created. If an
 * ExecutionException is thrown after registration, the handler is unregistered before the
 * exception is rethrown.
 */
package com.jetbrains.php.testFramework.run;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessTerminatedListener;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.testframework.sm.SMTestRunnerConnectionUtil;
import com.intellij.execution.testframework.sm.runner.SMTRunnerConsoleProperties;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.util.SmartList;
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
import com.jetbrains.php.debug.common.PhpDebugDriver;
import com.jetbrains.php.debug.common.PhpDebugProcess;
import com.jetbrains.php.debug.common.PhpDebugProcessFactory;
import com.jetbrains.php.debug.connection.PhpDebugConnectionManager;
import com.jetbrains.php.debug.connection.PhpDebugServer;
import com.jetbrains.php.run.PhpDebugRunner;
import com.jetbrains.php.run.PhpExecutionUtil;
import com.jetbrains.php.run.PhpRunConfiguration;
import com.jetbrains.php.util.pathmapper.PhpPathMapper;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public abstract class PhpTestDebugRunner<C extends PhpTestRunConfiguration> extends PhpDebugRunner<C> {

  protected PhpTestDebugRunner(@NotNull Class<C> runConfigurationClass) {
    super(runConfigurationClass);
  }

  @Override
  protected RunContentDescriptor doExecute(@NotNull final PhpTestRunConfiguration runConfiguration,
                                           @NotNull RunProfileState state,
                                           @NotNull ExecutionEnvironment env) throws ExecutionException {
    final Project project = runConfiguration.getProject();

    final PhpProjectConfigurationFacade interpreterSettings = PhpProjectConfigurationFacade.getInstance(runConfiguration.getProject());

    final PhpDebugExtension debugExtension = interpreterSettings.getInterpreterDebugExtension();
    // Fails before any debug server or session state is created.
    if (debugExtension == null) {
      throw new ExecutionException(PhpBundle.message("debug.error.unknown.debugger.id"));
    }

    final PhpDebugServer debugServer = debugExtension.startDebugServer(project);
    final PhpDebugConnectionManager connectionsManager = debugExtension.createDebugConnectionManager();
    // The session id ties the debugger side to this run; from here on, a failure must unregister
    // it, which the catch block does.
    final String sessionId = debugServer.registerSessionHandler(false, connectionsManager);

    try {
      final PhpInterpreter interpreter = PhpProjectConfigurationFacade.getInstance(project).getInterpreter();
      // Thrown inside the try, so the session just registered is still released.
      if (interpreter == null) {
        throw new ExecutionException(PhpCommandSettingsBuilder.INTERPRETER_NOT_FOUND_ERROR);
      }

      // Debug environment built for this session id, which is passed into the command below so the
      // launched process carries it.
      final Map<String, String> env1 = debugExtension.getDebugEnv(project, false, sessionId);
      final PhpCommandSettings commandSettings = runConfiguration.createCommand(interpreter, env1, new SmartList<>(), true);
      ProcessHandler processHandler = runConfiguration.createProcessHandler(project, commandSettings);

      // Reports the process exit in the console when the process ends.
      ProcessTerminatedListener.attach(processHandler, project);

      // Built from the command's path processor; the message filters use it to relate output paths
      // to project files.
      final PhpPathMapper pathMapper = commandSettings.getPathProcessor().createPathMapper(project);

      final SMTRunnerConsoleProperties consoleProperties = new SMTRunnerConsoleProperties((PhpRunConfiguration)env.getRunProfile(),
                                                                                          runConfiguration.getFrameworkName(),
                                                                                          env.getExecutor());

      // Test-runner console that turns process output into a test tree; it has to exist before the
      // debug process, which receives it.
      final ConsoleView console = SMTestRunnerConnectionUtil.createAndAttachConsole(runConfiguration.getFrameworkName(),
                                                                                    processHandler, consoleProperties);
      
      PhpExecutionUtil.addMessageFilters(project, console, pathMapper);

      // The starter runs when the session starts. It hands the shared server, session id and
      // connection manager to onSessionStart, then builds a test-specific debug process bound to
      // the console and path processor.
      final XDebugSession debugSession = XDebuggerManager.getInstance(project).startSession(env, new XDebugProcessStarter() {
        @NotNull
        @Override
        public XDebugProcess start(@NotNull XDebugSession session) {
          onSessionStart(session, debugServer, sessionId, connectionsManager, project, interpreter, processHandler);
          final PhpDebugDriver debugDriver = debugExtension.getDebugDriver();
          final PhpDebugProcess process = PhpDebugProcessFactory
            .forPhpTests(session, sessionId, connectionsManager, debugDriver, console, commandSettings.getPathProcessor());
          return process;
        }
      });

      // Runs only after startSession has returned, so the console and debug process are already
      // attached when output begins.
      processHandler.startNotify();

      return debugSession.getRunContentDescriptor();
    }
    catch (ExecutionException e) {
      // Releases the session registered above so a failed launch leaves no handler behind, then
      // rethrows.
      debugServer.unregisterSessionHandler(sessionId);
      throw e;
    }
  }
}
