/*
 * Launches a local PHP script under the debugger and returns the content descriptor of the debug
 * session. The interpreter's debug extension starts a debug server, and a session handler is
 * registered on it. Its id travels to the script through environment variables, together with the
 * break-at-first-line flag. The run configuration then builds the command line and the process is
 * created. Inside the XDebugProcessStarter, the end of the process stops the session, and stopping
 * the session unregisters the handler. If an ExecutionException is thrown after registration, the
 * handler is unregistered before the exception is rethrown.
 */
package com.jetbrains.php.run.script;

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
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.encoding.EncodingProjectManager;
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

import java.nio.charset.Charset;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpScriptDebugRunner extends PhpDebugRunner<PhpScriptRunConfiguration> {
  public PhpScriptDebugRunner() {
    super(PhpScriptRunConfiguration.class);
  }

  @NotNull
  @Override
  public String getRunnerId() {
    return "PhpScriptDebugRunner";
  } 

  @Override
  protected RunContentDescriptor doExecute(@NotNull final PhpScriptRunConfiguration runConfiguration,
                                           @NotNull Executor executor,
                                           @NotNull RunProfileState state,
                                           @Nullable RunContentDescriptor contentToReuse,
                                           @NotNull ExecutionEnvironment env) throws ExecutionException {
    final Project project = runConfiguration.getProject();
    // Read once here and passed to getDebugEnv, so the launched script learns whether to stop on
    // its first line.
    final boolean breakAtFirstLine = PhpProjectDebugConfiguration.getInstance(project).getState().isBreakAtFirstLine();
    PhpDebugExtension debugExtension = PhpProjectConfigurationFacade.getInstance(runConfiguration.getProject()).getInterpreterDebugExtension();
    // Fails before any debug server is started or handler registered, so nothing needs undoing on
    // this path.
    if (debugExtension == null) {
      throw new ExecutionException(PhpBundle.message("debug.error.unknown.debugger.id"));
    }

    final PhpDebugServer debugServer = debugExtension.startDebugServer(project);
    final PhpDebugConnectionsManager connectionsManager = debugExtension.getDebugConnectionManager();
    // The returned id is what links the script's incoming debug connection to this launch. It is
    // registered before the process exists.
    final String sessionId = debugServer.registerSessionHandler(false, connectionsManager);

    // Everything after registration sits in this try, so an ExecutionException from building the
    // command line or creating the process removes the registration again.
    try {
      Map<String, String> commandLineEnv = debugExtension.getDebugEnv(project, breakAtFirstLine, sessionId);
      final PhpCommandLineCommand phpCommandLine = runConfiguration.createCommandLineCommand(commandLineEnv);
      // Extra interpreter options from the debug extension are added only when the project's debug
      // settings enable passing configuration options locally.
      if (PhpProjectDebugConfiguration.getInstance(project).getState().isLocalPassConfigurationOptions()) {
        phpCommandLine.addConfigurationOptions(debugExtension.getDebugConfigurationsOptions(project));
      }
      GeneralCommandLine commandLine = phpCommandLine.createGeneralCommandLine();

      // The anonymous subclass decodes the process output with the project's default charset
      // instead of the handler's own choice.
      final ProcessHandler processHandler = new OSProcessHandler(commandLine.createProcess(), commandLine.getCommandLineString()) {
        @Override
        public Charset getCharset() {
          return EncodingProjectManager.getInstance(project).getDefaultCharset();
        }
      };
      // Reports the process exit in the project when the process terminates.
      ProcessTerminatedListener.attach(processHandler, project);

      final XDebugSession debugSession =
        XDebuggerManager.getInstance(project).startSession(this, env, contentToReuse, new XDebugProcessStarter() {
          @NotNull
          public XDebugProcess start(@NotNull final XDebugSession session) {
            // Cleanup is hung on the session stop, so it runs whichever way the session ends.
            session.addSessionListener(new XDebugSessionAdapter() {
              @Override
              public void sessionStopped() {
                debugServer.unregisterSessionHandler(sessionId);
                // Receives the same command line and extension that were used for the launch.
                connectionsManager.checkTouched(project, phpCommandLine, debugExtension);
              }
            });

            processHandler.addProcessListener(new ProcessAdapter() {
              @Override
              public void processTerminated(ProcessEvent event) {
                // Process termination stops the session, which in turn triggers the sessionStopped
                // cleanup above. That chain ties the debugger's lifetime to the script's.
                session.stop();
              }
            });

            // The debug process shares the session id and connections manager with the server
            // registration, and uses the extension's debug driver.
            final PhpDebugProcess phpDebugProcess =
              PhpDebugProcessFactory.forPhpScript(session, sessionId, connectionsManager, debugExtension.getDebugDriver());
            return phpDebugProcess;
          }
        });

      // The console is attached before startNotify, so output produced right at process start
      // reaches it.
      debugSession.getConsoleView().attachToProcess(processHandler);

      processHandler.startNotify();

      return debugSession.getRunContentDescriptor();
    }
    catch (ExecutionException e) {
      // Undoes the registration made before the try, then rethrows so the caller still sees the
      // failure.
      debugServer.unregisterSessionHandler(sessionId);
      throw e;
    }
  }
}
