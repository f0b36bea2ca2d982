/*
 * Runs PHP tests under the debugger. It resolves the configuration's interpreter and that
 * interpreter's debug extension, then registers a session with a local debug server. Next it
 * launches the test command with debug environment variables, attaches a test-results console, and
 * opens a debugger session whose process is built for PHP tests. One session id ties the debug
 * server registration, the environment handed to the PHP process and the debug process together.
 * If a step after registration throws ExecutionException, the registration is removed before the
 * exception propagates.
 */
package com.jetbrains.php.testFramework.run;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.PtyCommandLine;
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
import com.jetbrains.php.run.PhpDebugRunner;
import com.jetbrains.php.run.PhpExecutionUtil;
import com.jetbrains.php.run.PhpRunConfiguration;
import com.jetbrains.php.util.connection.PhpIncomingDebugConnectionServer;
import com.jetbrains.php.util.pathmapper.PhpPathMapper;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpTestDebugRunner<C extends PhpTestRunConfiguration> extends PhpDebugRunner<C> {

  protected PhpTestDebugRunner(@NotNull Class<C> runConfigurationClass) {
    super(runConfigurationClass);
  }

  /**
   * Returns null, with no error, when the debug extension starts no local server; a missing
   * interpreter or debug extension is reported as an ExecutionException.
   */
  @Override
  protected @Nullable RunContentDescriptor doExecute(@NotNull PhpTestRunConfiguration runConfiguration,
                                                     @NotNull RunProfileState state,
                                                     @NotNull ExecutionEnvironment env)
    throws ExecutionException {
    Project project = runConfiguration.getProject();
    PhpInterpreter interpreter = runConfiguration.getInterpreter();
    if (interpreter == null) {
      throw new ExecutionException(PhpCommandSettingsBuilder.getInterpreterNotFoundError());
    }

    PhpDebugExtension debugExtension = PhpProjectConfigurationFacade.getInstance(runConfiguration.getProject())
      .getInterpreterDebugExtension(interpreter);
    if (debugExtension == null) {
      throw new ExecutionException(PhpBundle.message("debug.error.unknown.debugger.id"));
    }

    // From here on the server holds state for this run, so later failures must go through the
    // catch block below.
    PhpIncomingDebugConnectionServer debugServer = debugExtension.startLocalDebugServer(project, interpreter);
    if (debugServer == null) {
      return null;
    }

    final PhpDebugConnectionManager connectionsManager = debugExtension.createDebugConnectionManager();
    // The same session id is passed to the debug environment, to the session start hook and to the
    // debug process factory, so all three refer to this one registration.
    final String sessionId = debugServer.registerSessionHandler(false, connectionsManager).getSessionId();

    try {
      Map<String, String> commandLineEnv = debugExtension.getDebugEnv(project, false, sessionId);
      PhpCommandSettings command = runConfiguration.createCommand(interpreter, commandLineEnv, new SmartList<>(), true);

      final ProcessHandler processHandler = runConfiguration.createProcessHandler(project, command, PtyCommandLine.isEnabled());
      // Attached before output starts so the console reports when the process terminates.
      ProcessTerminatedListener.attach(processHandler, project);

      PhpPathMapper pathMapper = command.getPathProcessor().createPathMapper(project);
      // The environment's run profile is cast to PhpRunConfiguration, so this runner needs a
      // profile of that type; any other type throws ClassCastException here.
      final SMTRunnerConsoleProperties properties = new SMTRunnerConsoleProperties((PhpRunConfiguration)env.getRunProfile(),
                                                                                   runConfiguration.getFrameworkName(), env.getExecutor());
      final ConsoleView console =
        SMTestRunnerConnectionUtil.createAndAttachConsole(runConfiguration.getFrameworkName(), processHandler, properties);
      PhpExecutionUtil.addMessageFilters(project, console, pathMapper);

      // Invoked by the debugger manager when the session is created; it captures the console and
      // command built above, so the debug process writes to the same test console.
      XDebugProcessStarter starter = new XDebugProcessStarter() {
        @Override
        public @NotNull XDebugProcess start(@NotNull XDebugSession session) {
          PhpTestDebugRunner.onSessionStart(session, debugServer, sessionId, connectionsManager, project, interpreter, processHandler);

          PhpDebugDriver driver = debugExtension.getDebugDriver();
          PhpDebugProcess process =
            PhpDebugProcessFactory.forPhpTests(session, sessionId, connectionsManager, driver, console, command.getPathProcessor());
          return process;
        }
      };

      // The session is created before the process handler starts notifying, so the console and
      // debug process are attached before any output arrives.
      @Nullable RunContentDescriptor descriptor = XDebuggerManager.getInstance(project)
        .newSessionBuilder(starter)
        .environment(env)
        .startSession()
        .getRunContentDescriptor();
      // Starts delivering process output to listeners; calling it earlier could let test events
      // reach the console before the debug session exists.
      processHandler.startNotify();

      return descriptor;
    }
    catch (ExecutionException e) {
      debugServer.unregisterSessionHandler(sessionId);
      throw e;
    }
  }
}
