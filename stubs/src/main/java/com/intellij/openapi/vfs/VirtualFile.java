// Stand-in for the IDE platform's VirtualFile: a file or directory as the IDE sees it.
package com.intellij.openapi.vfs;

import org.jetbrains.annotations.NotNull;

public abstract class VirtualFile {
  public abstract @NotNull String getPath();

  public abstract void refresh(boolean asynchronous, boolean recursive);

  public String getName() {
    String path = getPath();
    return path.substring(path.lastIndexOf('/') + 1);
  }

  public boolean isDirectory() {
    return false;
  }

  public VirtualFile findChild(String name) {
    return null;
  }

  public VirtualFile findFileByRelativePath(String relativePath) {
    return null;
  }
}
