/*
 * Defines how a script file is placed where an interpreter can run it and removed afterwards, and
 * chooses the implementation for given interpreter data. getSdkFileTransfer asks the remote
 * interpreter manager first and otherwise uses the local temp-file transfer.
 */
package com.jetbrains.php.config.interpreters;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.config.commandLine.PhpCommandSettings;
import com.jetbrains.php.run.remote.PhpRemoteInterpreterManager;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpSdkFileTransfer {
  @NotNull
  public abstract String createFile(@NotNull Project project, @NotNull String name, @NotNull String content, @NotNull String tmpDirName, int timeout) throws ExecutionException, IOException;

  public abstract void delete(@NotNull Project project, int timeout, boolean deleteScriptDir) throws ExecutionException;

  /**
   * Hook for adjusting a command to the transferred file; the base version leaves the command
   * unchanged.
   */
  public void updateCommand(@NotNull PhpCommandSettings command) {}

  @NotNull
  public static PhpSdkFileTransfer getSdkFileTransfer(@Nullable PhpSdkAdditionalData sdkAdditionalData) {
    // Null data, no manager, or a manager that returns null all fall through to the local
    // transfer.
    if (sdkAdditionalData != null) {
      PhpRemoteInterpreterManager manager = PhpRemoteInterpreterManager.getInstance();
      if (manager != null) {
        PhpSdkFileTransfer sdkFileTransfer = manager.getSdkFileTransfer(sdkAdditionalData);
        if (sdkFileTransfer != null) {
          return sdkFileTransfer;
        }
      }
    }
    // fallback
    return new PhpSdkLocalFileTransfer();
  }
}
