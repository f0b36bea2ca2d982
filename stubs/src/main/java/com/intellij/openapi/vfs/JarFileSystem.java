// Stand-in for the IDE platform's JarFileSystem: the files inside jar and zip archives (the stand-in opens no archive).
package com.intellij.openapi.vfs;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JarFileSystem extends VirtualFileSystem {
  private static final JarFileSystem INSTANCE = new JarFileSystem();

  public static @NotNull JarFileSystem getInstance() {
    return INSTANCE;
  }

  @Override
  public String getProtocol() {
    return "jar";
  }

  @Override
  public VirtualFile findFileByPath(String path) {
    return null;
  }

  /** The root inside the archive that the local file is; none here. */
  public @Nullable VirtualFile getJarRootForLocalFile(@NotNull VirtualFile file) {
    return null;
  }
}
