package com.jetbrains.php.composer.actions;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessListener;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.composer.execution.ComposerExecution;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Runs one Composer command through the project's Composer execution in a working directory and waits for it,
 * stopping the process when the progress indicator is cancelled.
 */
public class ComposerCommandRunner {
  private final @NotNull ComposerExecution myExecution;
  private final @NotNull Project myProject;
  private final @Nullable String myWorkingDir;
  private final @Nullable ProgressIndicator myIndicator;

  public ComposerCommandRunner(@NotNull ComposerExecution execution, @NotNull Project project, @Nullable String workingDir,
                               @Nullable ProgressIndicator indicator) {
    myExecution = execution;
    myProject = project;
    myWorkingDir = workingDir;
    myIndicator = indicator;
  }

  /**
   * The listener gets the command's output; it is added before the runner's own listener, so it has seen all
   * output when the command counts as finished.
   */
  public @NotNull ExecutionResult runCommand(@NotNull List<String> command, @Nullable ProcessListener listener) {
    ProcessHandler handler;
    try {
      handler = myExecution.createProcessHandler(myProject, myWorkingDir, command, String.join(" ", command));
    }
    catch (ExecutionException e) {
      return new ExecutionResult(e, false, -1);
    }
    if (listener != null) {
      handler.addProcessListener(listener);
    }
    CountDownLatch terminated = new CountDownLatch(1);
    AtomicInteger exitCode = new AtomicInteger(-1);
    handler.addProcessListener(new ProcessAdapter() {
      @Override
      public void processTerminated(ProcessEvent event) {
        exitCode.set(event.getExitCode());
        terminated.countDown();
      }
    });
    handler.startNotify();
    try {
      while (!terminated.await(100, TimeUnit.MILLISECONDS)) {
        if (myIndicator != null && myIndicator.isCanceled()) {
          myExecution.cancelProcess(handler);
          return new ExecutionResult(null, true, -1);
        }
      }
    }
    catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      myExecution.cancelProcess(handler);
      return new ExecutionResult(null, true, -1);
    }
    return new ExecutionResult(null, false, exitCode.get());
  }

  public static final class ExecutionResult {
    /** Why the command could not be started, or null. */
    public final @Nullable ExecutionException myException;
    public final boolean myProgressIndicatorCancelled;
    private final int myExitCode;

    ExecutionResult(@Nullable ExecutionException exception, boolean progressIndicatorCancelled, int exitCode) {
      myException = exception;
      myProgressIndicatorCancelled = progressIndicatorCancelled;
      myExitCode = exitCode;
    }

    /**
     * The command started, was not cancelled and exited with 0.
     */
    public boolean isSuccess() {
      return myException == null && !myProgressIndicatorCancelled && myExitCode == 0;
    }
  }
}
