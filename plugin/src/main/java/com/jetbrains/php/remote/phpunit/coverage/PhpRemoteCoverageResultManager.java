/*
 * Base for remote coverage managers. attachToProcess hooks a listener onto the run's process
 * handler, and when the process terminates the subclass's copyFromRemote fetches the results.
 * mySdkData gives subclasses the remote interpreter to copy from.
 */
package com.jetbrains.php.remote.phpunit.coverage;

import com.intellij.execution.configurations.RunnerSettings;
import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.phpunit.coverage.PhpCoverageResultManager;
import com.jetbrains.php.remote.interpreter.PhpRemoteSdkAdditionalData;
import com.jetbrains.php.run.PhpRunConfiguration;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Coverage of a run on a remote interpreter: the report is written on the remote host and copied
 * back once the process ends.
 */
public abstract class PhpRemoteCoverageResultManager extends PhpCoverageResultManager {
  /**
   * Interpreter data given at construction, kept for copyFromRemote in subclasses.
   */
  protected final PhpRemoteSdkAdditionalData mySdkData;

  protected PhpRemoteCoverageResultManager(@NotNull PhpRemoteSdkAdditionalData sdkData) {
    mySdkData = sdkData;
  }

  @Override
  public void attachToProcess(@NotNull Project project, @NotNull PhpRunConfiguration runConfiguration, @NotNull ProcessHandler handler,
                              @Nullable RunnerSettings runnerSettings) {
    // Nothing is copied at attach time; the listener calls copyFromRemote once, on the terminated
    // event.
    handler.addProcessListener(new ProcessAdapter() {
      @Override
      public void processTerminated(@NotNull ProcessEvent event) {
        copyFromRemote(project);
      }
    });
  }

  /**
   * Implementations fetch the coverage results for the given project when the process has ended.
   */
  protected abstract void copyFromRemote(@NotNull Project project);
}
