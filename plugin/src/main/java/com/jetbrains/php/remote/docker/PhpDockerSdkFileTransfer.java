/*
 * Writes a temp file on the local side through the parent class and returns the path at which that
 * file appears inside the container, under /opt/<tmpDirName>. It remembers a mapping from the
 * local temp dir to that root. updateCommand must be called after createFile so the command
 * carries the mapping and the directory gets mounted.
 */
package com.jetbrains.php.remote.docker;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.PathMappingSettings;
import com.intellij.util.PathUtil;
import com.jetbrains.php.config.commandLine.PhpCommandSettings;
import com.jetbrains.php.config.interpreters.PhpSdkLocalFileTransfer;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class PhpDockerSdkFileTransfer extends PhpSdkLocalFileTransfer {
  private PathMappingSettings.PathMapping myMapping = null;

  @NotNull
  @Override
  public String createFile(@NotNull Project project, @NotNull String path, @NotNull String content, @NotNull String tmpDirName, int timeout)
    throws ExecutionException, IOException {
    super.createFile(project, path, content, tmpDirName, timeout);
    String root = "/opt/" + tmpDirName;
    // myTempDir and myFile are parent fields, read only after super.createFile has run.
    myMapping = new PathMappingSettings.PathMapping(myTempDir.getPath(), root);
    // Example: temp dir /tmp/abc, file /tmp/abc/x.php and tmpDirName abc. The trimmed part is
    // "/x.php", its leading slash is removed, and the result is "/opt/abc/x.php".
    String toRemote = StringUtil.trimStart(PathUtil.toSystemIndependentName(myFile.getPath()), PathUtil.toSystemIndependentName(myTempDir.getPath()));
    toRemote = root + "/" + StringUtil.trimStart(toRemote, "/");
    return toRemote;
  }

  public void updateCommand(@NotNull PhpCommandSettings command) {
    // Before any createFile call the mapping is null and the command is left unchanged.
    if (myMapping != null) {
      command.setAdditionalMapping(myMapping);
    }
  }
}
