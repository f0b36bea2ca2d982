package com.jetbrains.php.util.pathmapper;

import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

/**
 * Maps every path to itself: for code that runs on this machine, the remote path is the local one.
 */
public class PhpIdenticalPathMapper extends PhpPathMapper {
  @Override
  public String getRemoteFilePath(@NotNull String localFileUrl) {
    // No path stays none (as a path it would be the root, "/").
    return localFileUrl.isEmpty() ? localFileUrl : urlToPath(localFileUrl);
  }

  @Override
  public String getLocalPath(@NotNull String remoteFileUrlOrPath) {
    return urlToPath(remoteFileUrlOrPath);
  }

  @Override
  public VirtualFile getLocalFile(@NotNull String remoteFileUrlOrPath) {
    return LocalFileSystem.getInstance().findFileByPath(urlToPath(remoteFileUrlOrPath));
  }
}
