/*
 * Declares how a remote PHP interpreter runs commands, with the interpreter described by
 * PhpRemoteSdkAdditionalData. Subclasses supply three abstract entry points: one returns a
 * finished ProcessOutput, one starts a process with optional path mappings, and one starts a
 * background process. canRunBackgroundProcess is answered as true for every call unless a subclass
 * overrides it. createRemoteProcessHandler wraps whichever Process one of those methods returns in
 * a handler that decodes its output with the given charset.
 */
package com.jetbrains.php.remote;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.KillableColoredProcessHandler;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.openapi.project.Project;
import com.intellij.remote.ColoredRemoteProcessHandler;
import com.intellij.remote.RemoteProcess;
import com.intellij.util.PathMappingSettings;
import com.jetbrains.php.remote.interpreter.PhpRemoteSdkAdditionalData;

import java.nio.charset.Charset;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpRemoteProcessRunner {

  @NotNull
  public abstract ProcessOutput getProcessOutput(@NotNull Project project,
                                                 @NotNull PhpRemoteSdkAdditionalData sdkData,
                                                 @NotNull GeneralCommandLine commandLine,
                                                 @NotNull String progressTitle,
                                                 @Nullable JComponent parent) throws ExecutionException, InterruptedException;

  @NotNull
  public abstract Process getRemoteProcess(@NotNull Project project,
                                           @NotNull PhpRemoteSdkAdditionalData sdkData,
                                           @NotNull GeneralCommandLine commandLine,
                                           @NotNull PathMappingSettings.PathMapping... mappings) throws ExecutionException, InterruptedException;

  /**
   * The default ignores both arguments and returns true, so a subclass must override this to
   * report that background processes are unavailable.
   */
  public boolean canRunBackgroundProcess(@NotNull Project project,
                                         @NotNull PhpRemoteSdkAdditionalData sdkData) {
    return true;
  }

  @NotNull
  public abstract Process getRemoteBackgroundProcess(@NotNull Project project,
                                           @NotNull PhpRemoteSdkAdditionalData sdkData,
                                           @NotNull GeneralCommandLine commandLine,
                                           @NotNull PathMappingSettings.PathMapping... mappings) throws ExecutionException, InterruptedException;

  /**
   * Only the runtime type of process decides which handler is built; commandTitle and charset are
   * passed on to either handler unchanged.
   */
  @NotNull
  public ProcessHandler createRemoteProcessHandler(@NotNull final Process process,
                                                   @NotNull final String commandTitle,
                                                   @NotNull final Charset charset,
                                                   @NotNull PhpRemoteSdkAdditionalData remoteData,
                                                   boolean verbose) {
    // A RemoteProcess gets ColoredRemoteProcessHandler, and any other Process, such as a locally
    // started one, falls through to KillableColoredProcessHandler.
    if (process instanceof RemoteProcess) {
      return new ColoredRemoteProcessHandler((RemoteProcess)process, commandTitle, charset);
    }
    return new KillableColoredProcessHandler(process, commandTitle, charset);
  }
}
