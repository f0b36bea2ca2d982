/*
 * Runs PHP run configurations under the debug executor and ties the lifetime of the debug session
 * to that of the PHP process. canRun accepts only the debug executor and profiles of the
 * configured class. doExecute saves all open documents, then hands the cast profile to the
 * subclass's doExecute. Subclasses call onSessionStart once the session exists, and it links the
 * two lifetimes both ways: stopping the session clears the server registration and ends the
 * process after a delay, and a terminated process stops the session.
 */
package com.jetbrains.php.run;

import com.intellij.concurrency.JobScheduler;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.executors.DefaultDebugExecutor;
import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.runners.GenericProgramRunner;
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

abstract public class PhpDebugRunner<T extends PhpRunConfiguration> extends GenericProgramRunner {
  /**
   * Seconds the process is given to exit by itself after the debug session stops, before it is
   * destroyed.
   */
  private static final int TIMEOUT_SEC = 2;

  /**
   * canRun uses this to accept only profiles of this class, and the unchecked cast in doExecute
   * depends on that check.
   */
  private final Class<T> myRunConfigurationClass;

  protected PhpDebugRunner(@NotNull Class<T> runConfigurationClass) {
    myRunConfigurationClass = runConfigurationClass;
  }

  /**
   * Overload that ignores command and delegates to the variant without it.
   */
  protected static void onSessionStart(@NotNull final XDebugSession session, final PhpDebugServer debugServer,
                                       final String sessionId, final PhpDebugConnectionManager connectionsManager,
                                       final Project project, PhpCommandSettings command,
                                       final PhpInterpreter interpreter, final ProcessHandler processHandler) {
    onSessionStart(session, debugServer, sessionId, connectionsManager, project, interpreter, processHandler);
  }

  protected static void onSessionStart(@NotNull final XDebugSession session, final PhpDebugServer debugServer,
                                       final String sessionId, final PhpDebugConnectionManager connectionsManager,
                                       final Project project,
                                       final PhpInterpreter interpreter, final ProcessHandler processHandler) {
    // On stop, the session id is removed from the debug server and the manager is asked to check
    // the interpreter by its name. If the process is still alive, a kill is scheduled TIMEOUT_SEC
    // (2) seconds later. The state is checked again inside the task because the process may have
    // ended in the meantime.
    session.addSessionListener(new XDebugSessionListener() {
      @Override
      public void sessionStopped() {
        debugServer.unregisterSessionHandler(sessionId);
        connectionsManager.checkTouchedCli(project, interpreter.getName());

        if (!processHandler.isProcessTerminated() && !processHandler.isProcessTerminating()) {
          JobScheduler.getScheduler().schedule(() -> {
            if (!processHandler.isProcessTerminated() && !processHandler.isProcessTerminating()) {
              processHandler.destroyProcess();
            }
          }, TIMEOUT_SEC, TimeUnit.SECONDS);
        }
      }
    });

    // This is the reverse link: when the process ends first, the session is stopped. The isStopped
    // check keeps an already stopped session from being stopped again.
    processHandler.addProcessListener(new ProcessAdapter() {
      @Override
      public void processTerminated(@NotNull final ProcessEvent event) {
        if (!session.isStopped()) {
          session.stop();
        }
      }
    });
  }

  public boolean canRun(@NotNull final String executorId, @NotNull final RunProfile profile) {
    return DefaultDebugExecutor.EXECUTOR_ID.equals(executorId) && myRunConfigurationClass.isInstance(profile);
  }

  @SuppressWarnings("unchecked")
  @Override
  protected RunContentDescriptor doExecute(@NotNull RunProfileState state, @NotNull ExecutionEnvironment env) throws ExecutionException {
    // Writes unsaved editor changes to disk first, so the started process reads the current file
    // contents.
    FileDocumentManager.getInstance().saveAllDocuments();
    return doExecute((T)env.getRunProfile(), state, env);
  }

  abstract protected RunContentDescriptor doExecute(@NotNull T runConfiguration, @NotNull RunProfileState state,
                                                    @NotNull ExecutionEnvironment env) throws ExecutionException;
}
