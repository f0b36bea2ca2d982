/*
 * Launches a PHPUnit run under the PHP debugger. It starts the interpreter's debug server and
 * registers a session handler there. The handler's id is passed into the spawned PHPUnit process
 * through its environment. A test-results console and an IDE debug session are then wired to that
 * process, and the two are tied both ways: when the process terminates, the session is stopped,
 * and when the session stops, its handler is unregistered from the server. If setup fails with an
 * ExecutionException, the handler is removed and any spawned process is destroyed before the
 * exception is rethrown.
 */
package com.jetbrains.php.phpunit;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.Executor;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.process.OSProcessHandler;
import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessTerminatedListener;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.encoding.EncodingProjectManager;
import com.intellij.testIntegration.TestLocationProvider;
import com.intellij.xdebugger.XDebugProcess;
import com.intellij.xdebugger.XDebugProcessStarter;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.XDebugSessionAdapter;
import com.intellij.xdebugger.XDebuggerManager;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpCommandLineCommand;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.debug.PhpDebugExtension;
import com.jetbrains.php.debug.PhpProjectDebugConfiguration;
import com.jetbrains.php.debug.common.PhpDebugProcess;
import com.jetbrains.php.debug.common.PhpDebugProcessFactory;
import com.jetbrains.php.debug.connection.PhpDebugConnectionManager;
import com.jetbrains.php.debug.connection.PhpDebugServer;
import com.jetbrains.php.run.PhpDebugRunner;
import com.jetbrains.php.run.PhpExecutionUtil;

import java.nio.charset.Charset;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Handles PhpUnitLocalRunConfiguration profiles, the class passed to the superclass constructor.
 */
public class PhpUnitDebugRunner extends PhpDebugRunner<PhpUnitLocalRunConfiguration> {

  public PhpUnitDebugRunner() {
    super(PhpUnitLocalRunConfiguration.class);
  }

  @NotNull
  @Override
  public String getRunnerId() {
    return "PhpUnitDebugRunner";
  }

  @Override
  protected RunContentDescriptor doExecute(@NotNull final PhpUnitLocalRunConfiguration runConfiguration, @NotNull Executor executor,
                                           @NotNull RunProfileState state, @Nullable RunContentDescriptor contentToReuse,
                                           @NotNull ExecutionEnvironment env) throws ExecutionException {

    final Project project = runConfiguration.getProject();

    final PhpDebugExtension debugExtension = PhpProjectConfigurationFacade.getInstance(runConfiguration.getProject())
      .getInterpreterDebugExtension();

    // No debugger is configured for the project interpreter. Failing here happens before any
    // server or handler is set up, so nothing needs to be undone.
    if (debugExtension == null) {
      throw new ExecutionException(PhpBundle.message("debug.error.unknown.debugger.id"));
    }

    final PhpDebugServer debugServer = debugExtension.startDebugServer(project);
    final PhpDebugConnectionManager connectionsManager = debugExtension.createDebugConnectionManager();
    // The returned id names this run's handler on the debug server. It is unregistered both on the
    // failure path and when the session stops, so the handler does not stay registered after the
    // run.
    final String sessionId = debugServer.registerSessionHandler(false, connectionsManager);
    // Stays null until a process is actually spawned, so the catch block destroys only a process
    // that exists.
    ProcessHandler createdHandler = null;

    try {

      // Built from sessionId, so the environment given to the PHP process is specific to this run.
      Map<String, String> commandLineEnv = debugExtension.getDebugEnv(project, false, sessionId);
      final PhpCommandLineCommand phpCommandLine = runConfiguration.createCommandLine(commandLineEnv);

      // Debugger settings become interpreter options only when the project's debug configuration
      // asks to pass them on local runs.
      if (PhpProjectDebugConfiguration.getInstance(project).getState().isLocalPassConfigurationOptions()) {
        phpCommandLine.addConfigurationOptions(debugExtension.getDebugConfigurationsOptions(project));
      }

      final GeneralCommandLine commandLine = phpCommandLine.createGeneralCommandLine();

      final ProcessHandler processHandler = new OSProcessHandler(commandLine.createProcess(), commandLine.getCommandLineString()) {
        // Decodes process output with the project's default encoding.
        @Override
        public Charset getCharset() {
          //noinspection ConstantConditions
          return EncodingProjectManager.getInstance(project).getDefaultCharset();
        }
      };

      createdHandler = processHandler;
      ProcessTerminatedListener.attach(processHandler, project);

      TestLocationProvider locationProvider = PhpUnitQualifiedNameLocationProvider.create(project);
      final ConsoleView console = PhpUnitExecutionUtil.createConsole(project, processHandler, env, executor, locationProvider);
      PhpExecutionUtil.addMessageFilters(project, console);

      final XDebugSession debugSession =
        XDebuggerManager.getInstance(project)
          .startSession(this, env, contentToReuse, new XDebugProcessStarter() {
            @NotNull
            public XDebugProcess start(@NotNull final XDebugSession session) {
              // Runs whether the user stops the session or the process listener below stops it. It
              // releases the handler and hands the command line and extension to the connection
              // manager's checkTouched.
              session.addSessionListener(new XDebugSessionAdapter() {
                @Override
                public void sessionStopped() {
                  debugServer.unregisterSessionHandler(sessionId);
                  connectionsManager.checkTouched(project, phpCommandLine, debugExtension);
                }
              });
              // Ends the debug session when the PHPUnit process exits, which in turn fires
              // sessionStopped above.
              processHandler.addProcessListener(new ProcessAdapter() {
                @Override
                public void processTerminated(ProcessEvent event) {
                  session.stop();
                }
              });
              final PhpDebugProcess process = PhpDebugProcessFactory.forPhpUnit(session, sessionId, connectionsManager,
                                                                                debugExtension.getDebugDriver(), console);

              return process;
            }
          });

      // Called only after the console and all listeners are attached, so no output or termination
      // event is emitted before they can receive it.
      processHandler.startNotify();
      return debugSession.getRunContentDescriptor();
    }
    catch (ExecutionException e) {
      // The session listeners may not exist yet on this path, so cleanup cannot rely on
      // sessionStopped and is done directly here.
      debugServer.unregisterSessionHandler(sessionId);
      if (createdHandler != null) {
        createdHandler.destroyProcess();
      }
      throw e;
    }
  }
}
