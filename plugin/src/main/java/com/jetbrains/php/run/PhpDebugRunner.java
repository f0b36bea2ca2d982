/*
 * Base for program runners that launch a PHP run configuration under the debug executor. execute
 * hands the work to ExecutionManager, which calls back into the overridable execute, then
 * doExecute. That saves open documents before the subclass-specific doExecute builds the run
 * content. onSessionStart ties a debug session and its process together. Stopping the session
 * unregisters its handler and destroys a still-running process after a grace period. A process
 * that terminates stops the session.
 */
package com.jetbrains.php.run;

import com.intellij.concurrency.JobScheduler;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.ExecutionManager;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.configurations.RunnerSettings;
import com.intellij.execution.executors.DefaultDebugExecutor;
import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.runners.ProgramRunner;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.XDebugSessionListener;
import com.jetbrains.php.config.commandLine.PhpCommandSettings;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.debug.connection.PhpDebugConnectionManager;
import com.jetbrains.php.debug.connection.PhpDebugServer;

import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpDebugRunner<T extends PhpRunConfiguration<?>> implements ProgramRunner<RunnerSettings> {
  /**
   * Grace period, in seconds, between a debug session stopping and a forced destroy of a process
   * still running.
   */
  private static final int TIMEOUT_SEC = 2;
  private final Class<T> myRunConfigurationClass;

  protected PhpDebugRunner(@NotNull Class<T> runConfigurationClass) {
    myRunConfigurationClass = runConfigurationClass;
  }

  /**
   * @deprecated command parameter is unused
   */
  @Deprecated
  protected static void onSessionStart(@NotNull final XDebugSession session,
                                       final PhpDebugServer debugServer,
                                       final String sessionId,
                                       final PhpDebugConnectionManager connectionsManager,
                                       final Project project,
                                       final PhpCommandSettings command,
                                       final PhpInterpreter interpreter,
                                       final ProcessHandler processHandler) {
    // Forwards to the overload below and ignores the command argument.
    onSessionStart(session, debugServer, sessionId, connectionsManager, project, interpreter, processHandler);
  }

  protected static void onSessionStart(@NotNull final XDebugSession session,
                                       final PhpDebugServer debugServer,
                                       final String sessionId,
                                       final PhpDebugConnectionManager connectionsManager,
                                       final Project project,
                                       final PhpInterpreter interpreter,
                                       final ProcessHandler processHandler) {
    // When the session stops, its handler is unregistered from the debug server and the CLI
    // interpreter is checked by name with the connection manager. The process is not killed at
    // once.
    session.addSessionListener(new XDebugSessionListener() {
      @Override
      public void sessionStopped() {
        debugServer.unregisterSessionHandler(sessionId);
        connectionsManager.checkTouchedCli(project, interpreter.getName());
        if (!processHandler.isProcessTerminated() && !processHandler.isProcessTerminating()) {
          JobScheduler.getScheduler().schedule(() -> {
            // Rechecks at fire time, so a process that ended during the grace period is not
            // destroyed again.
            if (!processHandler.isProcessTerminated() && !processHandler.isProcessTerminating()) {
              processHandler.destroyProcess();
            }
          }, TIMEOUT_SEC, TimeUnit.SECONDS);
        }
      }
    });
    processHandler.addProcessListener(new ProcessAdapter() {
      @Override
      public void processTerminated(@NotNull ProcessEvent event) {
        // Guarded because session.stop fires sessionStopped above. By then the process is already
        // terminated, so no destroy is scheduled.
        if (!session.isStopped()) {
          session.stop();
        }
      }
    });
  }

  @Override
  public boolean canRun(@NotNull String executorId, @NotNull RunProfile profile) {
    // Accepts only the default debug executor and profiles of the configured class. doExecute's
    // unchecked cast relies on this.
    return DefaultDebugExecutor.EXECUTOR_ID.equals(executorId) && myRunConfigurationClass.isInstance(profile);
  }

  @Override
  public final void execute(@NotNull ExecutionEnvironment environment) throws ExecutionException {
    ExecutionManager.getInstance(environment.getProject()).
      startRunProfile(environment, state -> {
        // A one-element array lets the lambda capture the descriptor passed to the callback. If
        // the overridable execute never calls the callback, null is returned.
        RunContentDescriptor[] started = new RunContentDescriptor[1];
        execute(environment, descriptor -> started[0] = descriptor, state);
        return started[0];
      });
  }

  /**
   * Runs the state under the debugger and hands the descriptor to the callback; a runner may do
   * something else first or instead.
   */
  protected void execute(@NotNull ExecutionEnvironment environment,
                         @Nullable ProgramRunner.Callback callback,
                         @NotNull RunProfileState state) throws ExecutionException {
    RunContentDescriptor descriptor = doExecute(state, environment);
    if (callback != null) {
      callback.processStarted(descriptor);
    }
  }

  protected RunContentDescriptor doExecute(@NotNull RunProfileState state, @NotNull ExecutionEnvironment environment) throws ExecutionException {
    // Saves all edited documents first, so the PHP process sees the current editor contents on
    // disk.
    FileDocumentManager.getInstance().saveAllDocuments();
    //noinspection unchecked
    return doExecute((T)environment.getRunProfile(), state, environment);
  }

  /**
   * Implemented per configuration type to start the process and debug session and to return the
   * content descriptor shown to the user.
   */
  protected abstract RunContentDescriptor doExecute(@NotNull T runConfiguration,
                                                    @NotNull RunProfileState state,
                                                    @NotNull final ExecutionEnvironment environment) throws ExecutionException;
}
