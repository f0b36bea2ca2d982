// Stand-in for the IDE platform's VirtualFile: a file as the IDE sees it.
package com.intellij.openapi.vfs;

public abstract class VirtualFile {
  public abstract String getPath();
}
