/*
 * Runs a PHPUnit run configuration under the PHP debugger. It takes the interpreter's debug
 * extension, starts that extension's debug server and registers a session handler. The handler's
 * id reaches the PHP process through its environment and reaches the debug process built for
 * PHPUnit. The PHP process is launched with a test console, then an XDebug session is started on
 * top of it. When the process ends the session stops, and stopping the session releases the
 * handler; if the launch fails, the catch block does that cleanup instead.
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
import com.jetbrains.php.debug.connection.PhpDebugConnectionsManager;
import com.jetbrains.php.debug.connection.PhpDebugServer;
import com.jetbrains.php.run.PhpDebugRunner;
import com.jetbrains.php.run.PhpExecutionUtil;

import java.nio.charset.Charset;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpUnitDebugRunner extends PhpDebugRunner<PhpUnitLocalRunConfiguration> {

  public PhpUnitDebugRunner() {
    super(PhpUnitLocalRunConfiguration.class);
  }

  @NotNull
  public String getRunnerId() {
    return "PhpUnitDebugRunner";
  }

  @Override
  protected RunContentDescriptor doExecute(@NotNull PhpUnitLocalRunConfiguration runConfiguration,
                                           @NotNull Executor executor,
                                           @NotNull RunProfileState state,
                                           @Nullable RunContentDescriptor contentToReuse,
                                           @NotNull ExecutionEnvironment env) throws ExecutionException {
    Project project = runConfiguration.getProject();
    PhpDebugExtension debugExtension = PhpProjectConfigurationFacade.getInstance(runConfiguration.getProject()).getInterpreterDebugExtension();
    // Without a debug extension for the project interpreter there is no debugger to connect to, so
    // the run fails before any server or process is started.
    if (debugExtension == null) {
      throw new ExecutionException(PhpBundle.message("debug.error.unknown.debugger.id"));
    }

    PhpDebugServer debugServer = debugExtension.startDebugServer(project);

    PhpDebugConnectionsManager connectionsManager = debugExtension.getDebugConnectionManager();
    // This id links the incoming debugger connection to this run. It is released by whichever exit
    // path is taken: the sessionStopped listener or the catch block below.
    final String sessionId = debugServer.registerSessionHandler(false, connectionsManager);
    // Declared outside the try so the catch block can destroy a process that had already started
    // when a later step threw.
    Process process = null;

    try {
      Map<String, String> commandLineEnv = debugExtension.getDebugEnv(project, false, sessionId);
      final PhpCommandLineCommand phpCommandLine = runConfiguration.createCommandLine(commandLineEnv);
      if (PhpProjectDebugConfiguration.getInstance(project).getState().isLocalPassConfigurationOptions()) {
        phpCommandLine.addConfigurationOptions(debugExtension.getDebugConfigurationsOptions(project));
      }

      final GeneralCommandLine commandLine = phpCommandLine.createGeneralCommandLine();

      process = commandLine.createProcess();
      // Output is decoded with the project's default encoding instead of the handler's own
      // default.
      final ProcessHandler processHandler = new OSProcessHandler(process, commandLine.getCommandLineString()) {
        public Charset getCharset() {
          return EncodingProjectManager.getInstance(project).getDefaultCharset();
        }
      };

      // Attaches the standard listener that reports the process exit code in the console when the
      // process ends.
      ProcessTerminatedListener.attach(processHandler, project);

      final TestLocationProvider locationProvider = PhpUnitQualifiedNameLocationProvider.create(project);
      final ConsoleView console = PhpUnitExecutionUtil.createConsole(project, processHandler, env, executor, locationProvider);

      PhpExecutionUtil.addMessageFilters(project, console);

      XDebugSession debugSession = XDebuggerManager.getInstance(project).startSession(this, env, contentToReuse, new XDebugProcessStarter() {
        @NotNull
        public XDebugProcess start(@NotNull XDebugSession session) {
          // Once the session stops, the session id is released and the command line is passed to
          // the connections manager's checkTouched along with the extension.
          session.addSessionListener(new XDebugSessionAdapter() {
            public void sessionStopped() {
              debugServer.unregisterSessionHandler(sessionId);
              connectionsManager.checkTouched(project, phpCommandLine, debugExtension);
            }
          });

          // When the PHP process exits, the debug session is stopped, which in turn fires the
          // sessionStopped listener above.
          processHandler.addProcessListener(new ProcessAdapter() {
            public void processTerminated(ProcessEvent event) {
              session.stop();
            }
          });

          return PhpDebugProcessFactory.forPhpUnit(session, sessionId, connectionsManager, debugExtension.getDebugDriver(), console);
        }
      });

      // Called only after the console and all listeners are attached, so no output or termination
      // event comes before anyone is listening.
      processHandler.startNotify();

      return debugSession.getRunContentDescriptor();
    } catch (ExecutionException e) {
      if (process != null) {
        process.destroy();
      }
      debugServer.unregisterSessionHandler(sessionId);
      throw e;
    }
  }
}
