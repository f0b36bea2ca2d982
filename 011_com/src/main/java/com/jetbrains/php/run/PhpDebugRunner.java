/*
 * Provides a generic debug runner for PHP run configurations of type T that accepts only the debug
 * executor and profiles of the configured class. It saves all open documents and then hands the
 * typed run profile to a subclass's doExecute. The static onSessionStart helper ties a debug
 * session and its process together in both directions. When the session stops, its handler is
 * unregistered, touched CLI state is checked and a still-running process is destroyed after a
 * delay. When the process terminates, the session is stopped.
 */
package com.jetbrains.php.run;

import com.intellij.concurrency.JobScheduler;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.ExecutionManager;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.configurations.RunnerSettings;
import com.intellij.execution.executors.DefaultDebugExecutor;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessListener;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.runners.ProgramRunner;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.XDebugSessionListener;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.debug.connection.PhpDebugConnectionManager;
import com.jetbrains.php.util.connection.PhpIncomingDebugConnectionServer;

import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

public abstract class PhpDebugRunner<T extends PhpRunConfiguration<?>> implements ProgramRunner<RunnerSettings> {
  /**
   * Seconds the process gets to exit on its own after the session stops before it is destroyed.
   */
  private static final int TIMEOUT_SEC = 2;
  /**
   * Class that canRun checks profiles against and that doExecute casts the run profile to.
   */
  private final Class<T> myRunConfigurationClass;

  protected PhpDebugRunner(final @NotNull Class<T> runConfigurationClass) {
    myRunConfigurationClass = runConfigurationClass;
  }

  /**
   * Wires the session and process to each other; the handler registered under sessionId in
   * debugServer is removed once the session stops.
   */
  protected static void onSessionStart(final @NotNull XDebugSession session,
                                       final PhpIncomingDebugConnectionServer debugServer,
                                       final String sessionId,
                                       final PhpDebugConnectionManager connectionsManager,
                                       final Project project,
                                       final PhpInterpreter interpreter,
                                       final ProcessHandler processHandler) {
    session.addSessionListener(new XDebugSessionListener() {
      @Override
      public void sessionStopped() {
        debugServer.unregisterSessionHandler(sessionId);

        connectionsManager.checkTouchedCli(project, interpreter.getName(), session);

        // The liveness check is repeated inside the scheduled task because the process may end or
        // start ending during the wait, so destroyProcess only hits a process still alive after
        // TIMEOUT_SEC.
        if (!processHandler.isProcessTerminated() && !processHandler.isProcessTerminating()) {
          JobScheduler.getScheduler().schedule(() -> {
            if (!processHandler.isProcessTerminated() && !processHandler.isProcessTerminating()) {
              processHandler.destroyProcess();
            }
          }, TIMEOUT_SEC, TimeUnit.SECONDS);
        }
      }
    });

    processHandler.addProcessListener(new ProcessListener() {
      @Override
      public void processTerminated(final @NotNull ProcessEvent event) {
        // Guarding with isStopped keeps a session that was already stopped, for example by the
        // user, from being stopped a second time.
        if (!session.isStopped()) {
          session.stop();
        }
      }
    });
  }

  @Override
  public boolean canRun(final @NotNull String executorId, final @NotNull RunProfile profile) {
    // Only the standard debug executor qualifies, so a plain Run, or a profile of another class,
    // returns false.
    return DefaultDebugExecutor.EXECUTOR_ID.equals(executorId) && myRunConfigurationClass.isInstance(profile);
  }

  @Override
  public final void execute(final @NotNull ExecutionEnvironment environment) throws ExecutionException {
    // startRunProfile calls back with the prepared state, and the lambda routes it through
    // doExecute below.
    ExecutionManager.getInstance(environment.getProject()).startRunProfile(environment, state -> doExecute(state, environment));
  }

  protected RunContentDescriptor doExecute(final @NotNull RunProfileState state, final @NotNull ExecutionEnvironment environment)
    throws ExecutionException {
    // Unsaved editor changes are written to disk before the script starts; the cast to T that
    // follows relies on canRun having accepted only instances of myRunConfigurationClass.
    FileDocumentManager.getInstance().saveAllDocuments();
    //noinspection unchecked
    return doExecute((T)environment.getRunProfile(), state, environment);
  }

  /**
   * Subclasses start the debug process and session for the typed profile and return the descriptor
   * to show.
   */
  protected abstract RunContentDescriptor doExecute(final @NotNull T runProfile, final @NotNull RunProfileState state,
                                                    final @NotNull ExecutionEnvironment environment) throws ExecutionException;
}
