package com.jetbrains.php.remote;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.remote.interpreter.PhpRemoteSdkAdditionalData;

import java.nio.charset.Charset;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;

/**
 * Utility interface to help execute PHP scripts locally or remotely.
 */
@ApiStatus.Internal
@ApiStatus.ScheduledForRemoval(inVersion = "19.3")
public interface PhpRemoteScriptRunner {

  /**
   * Runs simple PHP script remotely without any additional helper scripts or paths.
   */
  @NotNull
  Process startRemoteProcessWithoutHelpers(@NotNull Project project,
                                           @NotNull PhpRemoteSdkAdditionalData sdkData,
                                           @NotNull GeneralCommandLine commandLine)
    throws com.intellij.execution.ExecutionException, InterruptedException;

  /**
   * Creates process handler for remote script by remote process.
   */
  @NotNull
  ProcessHandler createRemoteProcessHandler(@NotNull Process ForkedProcess, @NotNull final String commandLine,
                                            @NotNull final Charset charset,
                                            @NotNull PhpRemoteSdkAdditionalData remoteData, boolean ignoreErrors);
}
