/*
 * Writes a file over SSH into a temporary directory on the remote PHP interpreter's host, then
 * deletes that file or its directory. Each call fetches credentials from the SDK data and builds a
 * new transfer. createFile stores the returned path and its directory for delete to read, so
 * createFile must run first on the same instance. Interruptions are rethrown as
 * ExecutionException.
 */
package com.jetbrains.php.remote;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.remote.RemoteSdkCredentials;
import com.jetbrains.php.config.interpreters.PhpSdkFileTransfer;
import com.jetbrains.php.remote.interpreter.PhpRemoteSdkAdditionalData;

import org.jetbrains.annotations.NotNull;

public class PhpRemoteSshFileTransfer extends PhpSdkFileTransfer {
  private final PhpRemoteSdkAdditionalData mySdkData;

  private String myFilePath;
  private String myAbsoluteTmpDir;

  public PhpRemoteSshFileTransfer(@NotNull PhpRemoteSdkAdditionalData sdkData) {
    mySdkData = sdkData;
  }

  @Override
  public @NotNull String createFile(@NotNull Project project,
                                    @NotNull String path,
                                    @NotNull String content,
                                    @NotNull String tmpDirName,
                                    int timeout) throws ExecutionException {
    try {
      final RemoteSdkCredentials credentials = mySdkData.getRemoteSdkCredentials(project, false);
      PhpRemoteTransfer transfer = new PhpRemoteTransfer(project, null, credentials);
      myFilePath = transfer.createFile(tmpDirName + "/" + path, content, timeout);
      // Trims the relative path and then the trailing slash from the returned path to get the
      // directory, e.g. "/home/u/tmp/a.php" with path "a.php" gives "/home/u/tmp".
      myAbsoluteTmpDir = StringUtil.trimEnd(StringUtil.trimEnd(myFilePath, path), "/");
      return myFilePath;
    }
    catch (InterruptedException e) {
      throw new ExecutionException(e);
    }
  }

  @Override
  public void delete(@NotNull Project project, int timeout, boolean deleteDir) throws ExecutionException {
    try {
      final RemoteSdkCredentials credentials = mySdkData.getRemoteSdkCredentials(project, false);
      PhpRemoteTransfer transfer = new PhpRemoteTransfer(project, null, credentials);
      // Removes the whole directory when deleteDir is true, otherwise only the file saved by
      // createFile.
      transfer.deleteFromRemote(deleteDir ? myAbsoluteTmpDir : myFilePath, deleteDir, timeout);
    }
    catch (InterruptedException e) {
      throw new ExecutionException(e);
    }
  }
}
