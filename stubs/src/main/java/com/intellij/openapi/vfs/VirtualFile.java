// Stand-in for the IDE platform's VirtualFile: a file or directory as the IDE sees it.
package com.intellij.openapi.vfs;

import org.jetbrains.annotations.NotNull;

public abstract class VirtualFile {
  public abstract @NotNull String getPath();

  public abstract void refresh(boolean asynchronous, boolean recursive);

  public abstract String getName();

  public abstract boolean isDirectory();

  public abstract VirtualFile findChild(String name);

  public abstract VirtualFile findFileByRelativePath(String relativePath);
}
