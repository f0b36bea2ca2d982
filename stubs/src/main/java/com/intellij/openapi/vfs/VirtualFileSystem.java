// Stand-in for the IDE platform's VirtualFileSystem: a kind of file store that virtual files live in.
package com.intellij.openapi.vfs;

public abstract class VirtualFileSystem {
  public abstract String getProtocol();

  public abstract VirtualFile findFileByPath(String path);

  public VirtualFile refreshAndFindFileByPath(String path) {
    return findFileByPath(path);
  }

  public void refresh(boolean asynchronous) {
  }

  public boolean isReadOnly() {
    return false;
  }
}
