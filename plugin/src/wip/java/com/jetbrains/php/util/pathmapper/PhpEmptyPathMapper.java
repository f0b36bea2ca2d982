package com.jetbrains.php.util.pathmapper;

import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;

/**
 * Maps nothing: every lookup returns null.
 */
public class PhpEmptyPathMapper extends PhpPathMapper {
  public static final PhpEmptyPathMapper EMPTY_PATH_MAPPER = new PhpEmptyPathMapper();

  @Override
  public String getRemoteFilePath(@NotNull String localFileUrl) {
    return null;
  }

  @Override
  public String getLocalPath(@NotNull String remoteFileUrlOrPath) {
    return null;
  }

  @Override
  public VirtualFile getLocalFile(@NotNull String remoteFileUrlOrPath) {
    return null;
  }
}
