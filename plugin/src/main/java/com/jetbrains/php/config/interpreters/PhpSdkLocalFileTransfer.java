/*
 * Writes a script into a fresh temporary directory on the local disk and deletes it later,
 * ignoring the project and timeout arguments. The two fields remember the most recent createFile,
 * so delete must come after it and acts only on the latest file and directory.
 */
package com.jetbrains.php.config.interpreters;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;

import java.io.File;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class PhpSdkLocalFileTransfer extends PhpSdkFileTransfer {

  private static final Logger LOG = Logger.getInstance(PhpSdkLocalFileTransfer.class);

  protected File myTempDir;
  protected File myFile;

  @NotNull
  @Override
  public String createFile(@NotNull Project project, @NotNull String scriptFileName, @NotNull String scriptBody, @NotNull String prefix, int timeout)
      throws ExecutionException, IOException {
    myTempDir = FileUtil.createTempDirectory(prefix, "");

    // The name is converted to the platform separator, so on Windows "lib/run.php" becomes the
    // path "lib\run.php" inside the new directory.
    myFile = new File(myTempDir.getPath() + File.separator + FileUtil.toSystemDependentName(scriptFileName));
    FileUtil.writeToFile(myFile, scriptBody);

    return myFile.getPath();
  }

  @Override
  public void delete(@NotNull Project project, int timeout, boolean deleteScriptDir) throws ExecutionException {
    // Calling delete before any createFile is an error.
    if (myFile == null) {
      throw new ExecutionException("Can not delete temporary file because it was not created");
    }
    String path = myFile.getPath();
    // A failed file delete is only logged, after the directory removal is still attempted when
    // requested.
    boolean deleted = myFile.delete();
    if (deleteScriptDir) {
      FileUtil.delete(myTempDir);
    }
    if (!deleted) {
      LOG.warn("Failed to deleted file: " + path);
    }
  }
}
