// Stand-in for the IDE platform's VirtualFile: a file as the IDE sees it.
package com.intellij.openapi.vfs;

import com.intellij.openapi.fileTypes.FileType;

public abstract class VirtualFile {
  public abstract String getName();

  public abstract String getPath();

  public abstract FileType getFileType();
}
