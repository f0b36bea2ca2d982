/*
 * Runs PHP commands on a remote interpreter over SSH and hands back either their collected output
 * or a live process. The foreground entry points validate the SDK data and update remote helpers
 * first. The background and helper-free entry points skip that step. Every path that starts a
 * process goes through startRemoteProcess, which builds an SSH connection from the SDK
 * credentials, checks it, and starts the command.
 */
package com.jetbrains.php.remote;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.remote.RemoteSdkCredentials;
import com.intellij.ssh.ConnectionBuilder;
import com.intellij.ssh.RemoteCredentialsUtil;
import com.intellij.ssh.process.SshExecProcess;
import com.intellij.util.PathMappingSettings;
import com.jetbrains.php.remote.interpreter.PhpRemoteSdkAdditionalData;
import com.jetbrains.plugins.remotesdk.RemoteSdkSessionUtil;
import com.jetbrains.plugins.remotesdk.RemoteSdkUtil;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpRemoteSshProcessRunner extends PhpRemoteProcessRunner implements PhpRemoteScriptRunner {
  /**
   * Shared instance returned by getInstance; every call yields this same object.
   */
  private static final PhpRemoteSshProcessRunner ourInstance = new PhpRemoteSshProcessRunner();

  @NotNull
  public static PhpRemoteProcessRunner getInstance() {
    return ourInstance;
  }

  @NotNull
  @Override
  public ProcessOutput getProcessOutput(@NotNull Project project,
                                        @NotNull PhpRemoteSdkAdditionalData data,
                                        @NotNull GeneralCommandLine commandLine,
                                        @NotNull String title,
                                        @Nullable JComponent consoleComponent) throws ExecutionException, InterruptedException {
    // Validation and the helper update run before any credentials are used, so a validation error
    // aborts here with an ExecutionException before a connection is attempted.
    updateHelpersAndValidate(project, data, null);
    return RemoteSdkUtil.getProcessOutput(project, data.getRemoteSdkCredentials(project, false), commandLine);
  }

  @NotNull
  @Override
  public Process getRemoteProcess(@NotNull Project project,
                                  @NotNull PhpRemoteSdkAdditionalData data,
                                  @NotNull GeneralCommandLine commandLine,
                                  @NotNull PathMappingSettings.PathMapping... additionalMappings) throws ExecutionException, InterruptedException {
    updateHelpersAndValidate(project, data, null);
    // false selects a foreground connection check tied to the project and no pseudo-terminal for
    // the process.
    return startRemoteProcess(project, data, commandLine, false);
  }

  @NotNull
  @Override
  public Process getRemoteBackgroundProcess(@NotNull Project project,
                                            @NotNull PhpRemoteSdkAdditionalData data,
                                            @NotNull GeneralCommandLine commandLine,
                                            @NotNull PathMappingSettings.PathMapping... additionalMappings)
    throws ExecutionException, InterruptedException {
    // Unlike getRemoteProcess, this skips validation and the helper update and passes
    // keepOpenSession true, which means a background connection check and a PTY.
    return startRemoteProcess(project, data, commandLine, true);
  }

  @NotNull
  @Override
  public Process startRemoteProcessWithoutHelpers(@NotNull Project project,
                                                  @NotNull PhpRemoteSdkAdditionalData data,
                                                  @NotNull GeneralCommandLine commandLine)
    throws ExecutionException, InterruptedException {
    // Takes the same path as the background variant; helpers are neither validated nor updated.
    return startRemoteProcess(project, data, commandLine, true);
  }

  @NotNull
  private static Process startRemoteProcess(@NotNull Project project,
                                            @NotNull PhpRemoteSdkAdditionalData data,
                                            @NotNull GeneralCommandLine commandLine,
                                            boolean keepOpenSession) throws InterruptedException, ExecutionException {
    RemoteSdkCredentials credentials = data.getRemoteSdkCredentials(project, false);
    ConnectionBuilder connectionBuilder = RemoteCredentialsUtil.connectionBuilder(credentials, project);
    if (keepOpenSession) {
      RemoteSdkSessionUtil.checkConnectionInBackground(connectionBuilder);
    }
    else {
      RemoteSdkSessionUtil.checkConnection(connectionBuilder, project);
    }

    // Reuses the connection builder checked above, so the command runs on the host that the
    // credentials describe.
    return RemoteCredentialsUtil.processBuilder(connectionBuilder, commandLine).withAllocatePty(keepOpenSession).start(60);
  }

  private static void updateHelpersAndValidate(@NotNull Project project,
                                               @NotNull PhpRemoteSdkAdditionalData data,
                                               @Nullable JComponent consoleComponent) throws ExecutionException, InterruptedException {
    // validate returns an error text, or null or empty when the data is fine. A non-empty text
    // becomes the exception message, so helpers are never updated for invalid data.
    final String error = data.validate(project, null);
    if (StringUtil.isNotEmpty(error)) {
      throw new ExecutionException(error);
    }
    PhpRemoteSshHelpersManager helpersManager = new PhpRemoteSshHelpersManager(data);
    helpersManager.update(project, consoleComponent);
  }
}
