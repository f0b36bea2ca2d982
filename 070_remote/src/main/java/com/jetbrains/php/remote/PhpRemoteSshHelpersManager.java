/*
 * Prepares and uploads PHP helper scripts for a remote SSH interpreter described by the shared SDK
 * data. update first tests the connection and makes sure a helpers directory exists on the host.
 * That step runs inline on the Swing event thread, or elsewhere as a background task that update
 * waits for. It then uploads the helpers through a remote transfer. Script lookups resolve against
 * the same helpers path, so they return null while that path is empty.
 */
package com.jetbrains.php.remote;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.remote.RemoteCredentials;
import com.intellij.remote.RemoteSdkProperties;
import com.intellij.remote.ui.RemoteSdkUpdatedCallback;
import com.intellij.util.ui.EDT;
import com.jetbrains.php.config.interpreters.PhpSdkHelpersManager;
import com.jetbrains.php.remote.interpreter.PhpRemoteSdkAdditionalData;
import com.jetbrains.plugins.remotesdk.RemoteSdkUtil;

import javax.swing.JComponent;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.vfs2.FileSystemException;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpRemoteSshHelpersManager extends PhpSdkHelpersManager {
  /**
   * Read both before and after the connection step in update, so any helpers path set during that
   * step is seen by the second check.
   */
  private final PhpRemoteSdkAdditionalData mySdkData;
  /**
   * A no-op callback handed to the connection step.
   */
  private static final RemoteSdkUpdatedCallback EMPTY_CALLBACK = sdkProperties -> {};


  public PhpRemoteSshHelpersManager(PhpRemoteSdkAdditionalData sdkData) {
    mySdkData = sdkData;
  }

  @Nullable
  @Override
  public String getHelperScript(@NotNull String scriptName, @NotNull Class<?> resourceHolder) {
    // With helpers path "/opt/helpers" and script "a.php" the result is "/opt/helpers/a.php"; an
    // empty or null path gives null.
    return StringUtil.isEmpty(mySdkData.getHelpersPath()) ? null : mySdkData.getHelpersPath() + "/" + scriptName;
  }

  @Override
  public void update(@NotNull final Project project, @Nullable JComponent parentComponent) throws ExecutionException, InterruptedException {

    final RemoteCredentials credentials = mySdkData.getRemoteCredentials(project, false);
    final String title = PhpRemoteSdkBundle.message("validation.ssh.connecting.to.remote.host.title", credentials.getHost());
    // The no-op callback is passed only when no helpers path is known yet; with a path already
    // set, null is passed instead.
    RemoteSdkUpdatedCallback callback = (StringUtil.isEmpty(mySdkData.getHelpersPath())) ? EMPTY_CALLBACK : null;
    try {
      // On the EDT the check runs inline and its failures reach the catches below; off the EDT it
      // is queued as a background task and this method waits for it.
      if (EDT.isCurrentThreadEdt()) {
        testConnectionAndCreateHelpersPath(project, credentials, title, callback);
      } else {
        final CompletableFuture<Void> done = new CompletableFuture<>();
        new Task.Backgroundable(project, title, true) {
          @Override
          public void run(@NotNull ProgressIndicator indicator) {
            try {
              testConnectionAndCreateHelpersPath(project, credentials, title, callback);
              done.complete(null);
            }
            catch (FileSystemException | ExecutionException e) {
              // Checked failures inside the background task are handed back because run() cannot throw
              // them; they are rethrown to the catches of update().
              done.completeExceptionally(e);
            }
          }

          @Override
          public void onFinished() {
            // Runs after run() ends in any way; once done is complete this cancel has no effect,
            // otherwise it makes get() below throw and so ends the wait.
            done.cancel(false);
          }
        }.queue();
        try {
          done.get();
        }
        catch (java.util.concurrent.ExecutionException e) {
          // Unwraps the failure from the background task so the catches below handle it like an
          // inline one.
          throw (Exception)e.getCause();
        }
      }
    }
    catch (FileSystemException e) {
      // File system errors keep their cause; every other failure, including an interrupted or
      // cancelled wait, becomes the generic can-not-connect message naming the full interpreter
      // path.
      throw new ExecutionException(e);
    }
    catch (Exception e) {
      final String fullInterpreterPath = RemoteSdkProperties.getFullInterpreterPath(credentials, mySdkData);
      throw new ExecutionException(PhpRemoteSdkBundle.message("validation.ssh.can.not.connect.to.remote.host", fullInterpreterPath));
    }

    // Checked again after the connection step, because the helpers path may still be empty, for
    // example when the connection step did not set it.
    if (StringUtil.isEmpty(mySdkData.getHelpersPath())) {
      final String fullInterpreterPath = RemoteSdkProperties.getFullInterpreterPath(credentials, mySdkData);
      throw new ExecutionException(PhpRemoteSdkBundle.message("validation.ssh.can.not.connect.to.remote.host", fullInterpreterPath));
    }
    // Uploading starts only after the connection succeeded and a non-empty helpers path is
    // confirmed.
    final PhpRemoteTransfer transfer = new PhpRemoteTransfer(project, parentComponent, credentials, mySdkData);
    transfer.uploadHelpers();
  }

  private void testConnectionAndCreateHelpersPath(@NotNull Project project,
                                                  RemoteCredentials credentials,
                                                  @Nls String title,
                                                  RemoteSdkUpdatedCallback callback) throws FileSystemException, ExecutionException {
    // A false result from the shared utility becomes the same can-not-connect error that update
    // reports for other failures.
    if (!RemoteSdkUtil.testConnectionAndCreateHelpersPath(project, credentials, mySdkData, title, callback)) {
      final String fullInterpreterPath = RemoteSdkProperties.getFullInterpreterPath(credentials, mySdkData);
      throw new ExecutionException(PhpRemoteSdkBundle.message("validation.ssh.can.not.connect.to.remote.host", fullInterpreterPath));
    }
  }
}
