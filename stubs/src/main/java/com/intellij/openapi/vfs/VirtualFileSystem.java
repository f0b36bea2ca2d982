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

  /** The listeners told about changes to the files (the stand-in file systems report none). */
  private final java.util.List<VirtualFileListener> myListeners = new java.util.concurrent.CopyOnWriteArrayList<>();

  public void addVirtualFileListener(VirtualFileListener listener) {
    myListeners.add(listener);
  }

  public void removeVirtualFileListener(VirtualFileListener listener) {
    myListeners.remove(listener);
  }

  /** The file's path on disk, for files of the local disk; else null. */
  public java.nio.file.Path getNioPath(VirtualFile file) {
    return file.isInLocalFileSystem() ? java.nio.file.Path.of(file.getPath()) : null;
  }
}
