// Stand-in for the IDE platform's VirtualFile: a file as the IDE sees it.
package com.intellij.openapi.vfs;

import org.jetbrains.annotations.NotNull;

public abstract class VirtualFile {
  public abstract @NotNull String getPath();

  public abstract void refresh(boolean asynchronous, boolean recursive);
}
