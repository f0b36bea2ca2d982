// Stand-in for the IDE platform's ManagingFS: the roots of the virtual file system.
package com.intellij.openapi.vfs.newvfs;

import com.intellij.openapi.vfs.VirtualFile;

public class ManagingFS {
  private static final ManagingFS INSTANCE = new ManagingFS();

  public static ManagingFS getInstance() {
    return INSTANCE;
  }

  /** The root of the file system at the path ("" for the first one); the local file system answers for it. */
  public VirtualFile findRoot(String path, com.intellij.openapi.vfs.LocalFileSystem fileSystem) {
    return fileSystem.findFileByPath(path.isEmpty() ? "/" : path);
  }

  /** The local file system's root ("/"). */
  public VirtualFile[] getLocalRoots() {
    return new VirtualFile[]{findRoot("", com.intellij.openapi.vfs.LocalFileSystem.getInstance())};
  }


  /** Writes pending changes of the file to disk; nothing is pending here. */
  public void flushPendingUpdates(VirtualFile file) throws java.io.IOException {
  }

  /** The roots of the file system known so far; none are kept here. */
  public com.intellij.openapi.vfs.VirtualFile[] getRoots(com.intellij.openapi.vfs.newvfs.NewVirtualFileSystem fileSystem) {
    return new com.intellij.openapi.vfs.VirtualFile[0];
  }
}
