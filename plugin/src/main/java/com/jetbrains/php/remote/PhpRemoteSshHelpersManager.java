/*
 * Manages PHP helper scripts on a host reached over SSH, keeping their directory in the shared
 * PhpRemoteSdkAdditionalData. getHelperScript builds script paths from that stored directory and
 * returns null while none is stored. update connects to the host, records the helpers directory it
 * obtains, and then uploads the helpers into it.
 */
package com.jetbrains.php.remote;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.remote.RemoteSdkCredentials;
import com.jetbrains.php.config.interpreters.PhpSdkHelpersManager;
import com.jetbrains.php.remote.interpreter.PhpRemoteSdkAdditionalData;
import com.jetbrains.plugins.remotesdk.RemoteSdkUtil;

import javax.swing.JComponent;

import org.apache.commons.vfs2.FileSystemException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Upload helpers over ssh connection
 */
public class PhpRemoteSshHelpersManager extends PhpSdkHelpersManager {

  private final PhpRemoteSdkAdditionalData mySdkData;

  public PhpRemoteSshHelpersManager(PhpRemoteSdkAdditionalData sdkData) {
    mySdkData = sdkData;
  }

  @Nullable
  @Override
  public String getHelperScript(@NotNull String scriptName) throws ExecutionException {
    // For a helpers path "/opt/h" and scriptName "a.php" this returns "/opt/h/a.php"; a null or
    // empty helpers path yields null instead of a root-relative path.
    return StringUtil.isEmpty(mySdkData.getHelpersPath()) ? null : mySdkData.getHelpersPath() + "/" + scriptName;
  }

  @Override
  public void update(@NotNull Project project, @Nullable JComponent parent) throws ExecutionException, InterruptedException {
    RemoteSdkCredentials credentials = mySdkData.getRemoteSdkCredentials(project, false);
    final String savedPath = mySdkData.getHelpersPath();
    String filesToUploadProgressTitle = PhpRemoteSdkBundle.message("validation.ssh.connecting.to.remote.host.title", credentials.getHost());
    try {
      // a callback is passed only when no helpers path has been saved yet
      RemoteSdkUtil.RemoteSdkUpdatedCallback callback = StringUtil.isEmpty(savedPath) ? EMPTY_CALLBACK : null;
      // A false result means the host could not be reached, and it is reported with the
      // interpreter's full path.
      boolean isConnected = RemoteSdkUtil.testConnectionAndCreateHelpersPath(project, credentials, filesToUploadProgressTitle, callback);
      if (!isConnected) {
        throw new ExecutionException(PhpRemoteSdkBundle.message("validation.ssh.can.not.connect.to.remote.host", credentials.getFullInterpreterPath()));
      }

      // The helpers path is read from credentials after the call, and it is stored only when it is
      // non-empty and differs from the saved one, so an empty result never clears a saved path.
      final String newPath = credentials.getHelpersPath();
      if (StringUtil.isNotEmpty(newPath) && !StringUtil.equals(savedPath, newPath)) {
        mySdkData.setHelpersPath(newPath);
      }
    }
    catch (FileSystemException e) {
      // Wrapping the VFS exception means callers only need to handle ExecutionException.
      throw new ExecutionException(e);
    }

    // If neither the saved path nor a new path is present, update fails here, because the upload
    // would have no target directory.
    if (StringUtil.isEmpty(mySdkData.getHelpersPath())) {
      throw new ExecutionException(PhpRemoteSdkBundle.message("validation.ssh.can.not.connect.to.remote.host", credentials.getFullInterpreterPath()));
    }

    new PhpRemoteTransfer(project, parent, credentials).uploadHelpers();
  }

  /**
   * This no-op callback matters only because it is non-null, which marks the case where no helpers
   * path has been saved.
   */
  private static final RemoteSdkUtil.RemoteSdkUpdatedCallback EMPTY_CALLBACK = new RemoteSdkUtil.RemoteSdkUpdatedCallback() {
    @Override
    public void updated(RemoteSdkCredentials data) {
    }
  };
}
